/*
 * Renders each Shop as a list row. getView inflates the row layout only for a new view, caches its
 * child views in a ViewHolder stored as the view's tag, and then fills in the name, category,
 * discount, a travel-time or distance label with a matching transport icon, and a badge. Rows
 * flagged with a system message show only the name, plus either a spinner or an info icon. The
 * adapter keeps its own reference to the item list so callers can read it back through getItems.
 */
package com.telvinia.TelviNia.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.utils.Utility;

import java.util.List;

public class ShopListAdapter extends ArrayAdapter<Shop> {

	Context context;
	private int itemDimension;
	private List<Shop> mContent;

	public ShopListAdapter(Context context, int resourceId, List<Shop> items, int dim) {
		super(context, resourceId, items);
		this.context = context;
		mContent = items;
		itemDimension = dim;
	}

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated; one
	 * holder is attached to each inflated row through setTag and read back with getTag on reuse.
	 */
	private class ViewHolder {
		TextView shopName;
		TextView discount;
		TextView distance;
		TextView category;
		LinearLayout parent;
		ImageView distance_icon;
		ImageView pj_present;
		ProgressBar item_loading;
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		Shop rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.shop_row, null);
			holder = new ViewHolder();

			holder.parent = (LinearLayout) convertView.findViewById(R.id.parent);
			holder.shopName = (TextView) convertView.findViewById(R.id.name);
			holder.discount = (TextView) convertView.findViewById(R.id.discount);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.distance_icon = (ImageView) convertView.findViewById(R.id.distance_icon);
			holder.category = (TextView) convertView.findViewById(R.id.category);
			holder.pj_present = (ImageView) convertView.findViewById(R.id.pj_present);
			holder.item_loading = (ProgressBar) convertView.findViewById(R.id.item_loading);
			
			convertView.setTag(holder);

		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled row may still show the spinner from a loading item, so both visibilities are
		// reset here before the branches below change them.
		holder.item_loading.setVisibility(View.GONE);
		holder.distance_icon.setVisibility(View.VISIBLE);

		int color = rowItem.getShopColor();
		holder.parent.setBackgroundColor(color);
		rowItem.setShopColor(color);

		// Rough brightness of the background colour
		int red, green, blue, tot;
		red = (color >> 16) & 0xFF;
		green = (color >> 8) & 0xFF;
		blue = (color >> 0) & 0xFF;
		tot = red + green + blue;

		int textColor;
		if (tot < 255) {
			textColor = context.getResources().getColor(R.color.white);
		} else {
			textColor = context.getResources().getColor(R.color.black);
		}
		textColor =  context.getResources().getColor(R.color.white);
		holder.shopName.setText(rowItem.getC2name());
		holder.shopName.setTextColor(textColor);

		if (!rowItem.hasSystemMessage()) {
			holder.category.setText(Utility.ShopCat2String(rowItem.getC2typeid()));
			holder.category.setTextColor(textColor);

			holder.discount.setText("Fino al "
					+ rowItem.getC2maxdiscount() + "% di Sconto o cashback");
			holder.discount.setTextColor(textColor);
			// Pick walking, bike, bus or car depending on how far the shop is
			int dist = Utility.Dist2Minutes(rowItem.getMygps(), rowItem.getC2gps());
			// Each tier is tried only when the previous one exceeds its limit. For example, 45
			// walking minutes fails the 30 limit, then 15 bike minutes passes the 40 limit and
			// shows "15 min" with the bike icon. Beyond 40 bike minutes the label switches to
			// kilometres, with the bus icon up to 25 km and the car icon above that.
			if (dist <=  30) {
				holder.distance.setText(dist+ " min");
				holder.distance_icon.setImageResource(R.drawable.neg_omino);
			} else {
				dist = Utility.Dist2BikeMinutes(rowItem.getMygps(), rowItem.getC2gps());
				if (dist <=  40) {
					holder.distance.setText(dist+ " min");
					holder.distance_icon.setImageResource(R.drawable.neg_bici);
				} else {
					dist = Utility.Dist2Km(rowItem.getMygps(), rowItem.getC2gps());
					if (dist <=  25) {
						holder.distance.setText(dist + " Km");
						holder.distance_icon.setImageResource(R.drawable.neg_bus);
					} else {
						holder.distance.setText(dist + " Km");
						holder.distance_icon.setImageResource(R.drawable.neg_macchina);
					}
				}
			}
			holder.distance.setTextColor(textColor);

		} else {
			// The texts are cleared because a recycled row may still hold text from a regular
			// shop.
			holder.category.setText("");
			holder.discount.setText("");
			holder.distance.setText("");
			
			if (rowItem.isLoading()){
				holder.item_loading.setVisibility(View.VISIBLE);
				holder.distance_icon.setVisibility(View.GONE);
			}
			else
				holder.distance_icon.setImageResource(R.drawable.reg_info);
		}
		
		String pj = rowItem.getC2eternal();
		
		// The badge value is matched exactly. A null reference, the literal text "null" and any
		// value other than the three known suffixes all hide the badge. INVISIBLE keeps the
		// badge's space in the layout.
		if (pj != null){
			if (pj.equals("null")){
				holder.pj_present.setVisibility(View.INVISIBLE);
			}
			else{
				holder.pj_present.setVisibility(View.VISIBLE);
				if (pj.equals("_pj")){
					holder.pj_present.setImageResource(R.drawable.mkelenco_pj);
				}
				else if(pj.equals("_arci")){
					holder.pj_present.setImageResource(R.drawable.mkelenco_arci);
				}
				else if (pj.equals("_asso")){
					holder.pj_present.setImageResource(R.drawable.mkelenco_asso);
				}
				else
					holder.pj_present.setVisibility(View.INVISIBLE);
			}
		}
		else{
			holder.pj_present.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Returns the same list object that was passed to the constructor, not a copy.
	 */
	public List<Shop> getItems() {
		return mContent;
	}
}
