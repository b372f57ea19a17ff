/*
 * Supplies dropdown suggestions for card names in two modes. Built with only a Context, it queries
 * the server through CardsProtocol for each typed text; built with a list, it filters that list
 * locally. The Filter computes matches off the UI thread in performFiltering and swaps them into
 * resultList in publishResults on the UI thread. getView then renders each CardItem's title,
 * reusing recycled rows through ViewHolder.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.utils.CardsProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggerimenti per il nome della carta: cercati sul server mentre si scrive, oppure presi da una lista data.
 */
public class CardAutoCompleteAdapter extends BaseAdapter implements Filterable {

	private static final int MAX_RESULTS = 20;

	private Context mContext;
	/** lista data; null = si cerca sul server */
	private List<CardItem> cardList;
	private List<CardItem> resultList = new ArrayList<CardItem>();

	public CardAutoCompleteAdapter(Context context) {
		mContext = context;
	}
	public CardAutoCompleteAdapter(Context context, List<CardItem> results) {
		mContext = context;
		cardList = results;
		// The whole given list is shown until the first filtering replaces resultList; both fields
		// refer to the same list object.
		resultList = results;
	}
	@Override
	public int getCount() {
		return (resultList != null ? resultList.size() : 0);
	}
	@Override
	public CardItem getItem(int index) {
		return resultList.get(index);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardItem item = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.simple_dropdown_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.card_title);
			convertView.setTag(holder);
		}
		else{holder = (ViewHolder) convertView.getTag();}
		holder.title.setText(item.getTitle());
		return convertView;
	}
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves values null and count 0, so publishResults keeps the
				// current list and invalidates the view.
				if (constraint != null) {
					List<CardItem> list;
					if (cardList == null)
						list = new CardsProtocol(mContext, MAX_RESULTS).findCards(constraint.toString());
					else
						list = filtra(constraint.toString());
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A null result keeps the current list, but an empty list returned by a search
				// does replace it.
				if (results.values != null)
					resultList = (List<CardItem>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	/**
	 * Carte della lista data il cui nome contiene il testo; la voce locale "Altra Tessera" (id vuoto) resta
	 */
	private List<CardItem> filtra(String testo) {
		String t = testo.trim().toLowerCase();
		List<CardItem> list = new ArrayList<CardItem>();
		for (CardItem item : cardList) {
			// Case-insensitive substring match on the trimmed text, so "co" matches "Coop". An
			// item with an empty id passes every filter, so while the list holds one, the local
			// results are never empty.
			if ("".equals(item.getId()) || item.getTitle().toLowerCase().contains(t))
				list.add(item);
		}
		return list;
	}

	private class ViewHolder{
		TextView title;
	}
}
