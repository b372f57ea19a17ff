/*
 * Shows one row per string in data, with the string as the row's text. Each row's icon is the
 * drawable st_1, st_2 and so on, chosen by row position and sized to a square of itemHeight
 * pixels. In cash-back mode the icon is hidden, and getItem and getItemId both just return the
 * position.
 */
package com.telvinia.TelviNia.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.Utility;

public class StampListAdapter extends BaseAdapter {
	private Activity activity;
	private String[] data;
	private LayoutInflater inflater = null;

	private Typeface HeldustryFTRegular;
	private Typeface HeldustryFTBlack;
	private Typeface FolksBold;
	private String type;
	public static final String STAMP = "stamp";
	public static final String	CASHBK = "cash_back";
	
	private int itemHeight;

	public StampListAdapter(Activity a, String Type, String[] d, int height) {
		activity = a;
		type = Type;
		data = d;
		itemHeight = height;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		HeldustryFTRegular = Typeface.createFromAsset(a.getAssets(), "HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(a.getAssets(), "HeldustryFTBlack.ttf");
		FolksBold = Typeface.createFromAsset(a.getAssets(), "Folks-Bold.ttf");
	}

	public int getCount() {
		return data.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.vp_stamp_list_item, null);

		TextView date = (TextView) vi.findViewById(R.id.textDate);
		ImageView number = (ImageView) vi.findViewById(R.id.st);
		// Rows are recycled, so visibility is set in both branches rather than only when hiding.
		// INVISIBLE keeps the icon's space in the layout. type must be non-null here.
		if (type.equals(CASHBK))
			number.setVisibility(View.INVISIBLE);
		else
			number.setVisibility(View.VISIBLE);
	
		number.setLayoutParams(new LinearLayout.LayoutParams(itemHeight, itemHeight));
		
		String item = data[position];
		// Icons follow the position, not the content: row 0 uses st_1 and row 4 uses st_5.
		String id = "st_" + Integer.toString(position+1);
		Drawable d = Utility.getDrawable(activity, id);

		number.setImageDrawable(d);
		date.setText(item);
		date.setTypeface(HeldustryFTRegular);

		return vi;
	}
}
