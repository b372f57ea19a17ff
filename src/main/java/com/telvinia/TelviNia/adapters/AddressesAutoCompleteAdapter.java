/*
 * Drives an address autocomplete dropdown. The Filter sends the typed text to autocomplete, which
 * logs the search, queries AddressesProtocol and shows an alert when nothing is found.
 * publishResults replaces the result list and then picks one of three outcomes: it refreshes the
 * dropdown for several matches, hands a single match straight to the listener without showing it,
 * or invalidates the list. getView renders each AddressItem's formatted address into a recycled
 * row through a ViewHolder.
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
import com.telvinia.TelviNia.model.AddressItem;
import com.telvinia.TelviNia.utils.AddressesProtocol;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.Utility;

import java.util.ArrayList;

public class AddressesAutoCompleteAdapter extends BaseAdapter implements Filterable {
	
	private Context mContext;
	/**
	 * Current matches; may be replaced wholesale by publishResults, and a null list counts as zero
	 * items in getCount.
	 */
	private ArrayList<AddressItem> resultList = new ArrayList<AddressItem>();
	private AddressesAutoCompleteListener listener;

	public AddressesAutoCompleteAdapter(Context context, AddressesAutoCompleteListener mLis) {
	    mContext = context;
	    listener = mLis;
	}	    
	/**
	 * Lets the dropdown start with a preloaded result list instead of the empty one.
	 */
	public AddressesAutoCompleteAdapter(Context context, ArrayList<AddressItem> results,AddressesAutoCompleteListener mLis) {
	    mContext = context;
	    resultList = results;
	    listener = mLis;
	}
	@Override
	public int getCount() {
		return (resultList != null ? resultList.size() : 0);
	}
	@Override
	public AddressItem getItem(int index) {
	    return resultList.get(index);
	}
	@Override
	public long getItemId(int position) {
	    // Every row reports id 0, so callers cannot tell rows apart by id.
	    return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    AddressItem item = getItem(position);
	    ViewHolder holder;
	    // Inflates and caches the TextView only for new rows; recycled rows reuse the holder
	    // stored in their tag.
	    if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.simple_dropdown_item, parent, false);
	        holder = new ViewHolder();
	        holder.addresse = (TextView) convertView.findViewById(R.id.card_title);
	        convertView.setTag(holder);
	    }
	    else{holder = (ViewHolder) convertView.getTag();}   
	    holder.addresse.setText(item.getFormatted_address());
	    return convertView;
	}
	@Override
	public Filter getFilter() {
	    Filter filter = new Filter() {
			@Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults filterResults = new FilterResults();
	            if (constraint != null) {
	                ArrayList<AddressItem> results = autocomplete(constraint.toString());
	                filterResults.values = results;
	                filterResults.count = results.size();
	            }
	            return filterResults;
	        }
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            if (constraint != null)
	                resultList = (ArrayList<AddressItem>) results.values;
	            // With two or more matches the dropdown is refreshed; for example, three addresses
	            // show three rows.
	            if (results != null && results.count > 1) {
	                notifyDataSetChanged();
	            } 
	            else if(results.count==1) {
	            	// A single match skips the dropdown and is passed straight to the listener, as
	            	// if the user had picked it.
	            	listener.analyseAdressResult(resultList.get(0));
	            }
	            else {
	                notifyDataSetInvalidated();
	            }
	        }
	    };
	    return filter;
	}
	
	/**
	 * Sends search statistics for every query before asking AddressesProtocol, so empty searches
	 * are logged too.
	 */
	protected ArrayList<AddressItem> autocomplete(String string) {
		
		Utility.SendSearchStatistics(mContext, string);
		
		AddressesProtocol protocol = new AddressesProtocol(mContext, 100);
		ArrayList<AddressItem> results = protocol.autocomplete(string);
		// An empty result raises a "no result" alert and still returns the empty list, which leads
		// publishResults to invalidate the dropdown.
		if(results.size() == 0){
			Alert alert = new Alert(mContext,"Ricerca indirizzo","Nessun Risultato","Ok");
			alert.show();
		}
		
		return results;
	}
	
	/**
	 * Callback for the case where the search resolves to exactly one address.
	 */
	public interface AddressesAutoCompleteListener{
		public void analyseAdressResult(AddressItem addressItem);
	}
	
	private class ViewHolder{
		TextView addresse;
	}
}
