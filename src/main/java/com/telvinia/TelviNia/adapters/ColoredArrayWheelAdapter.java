/*
 * Feeds a spinner wheel from a list of ColoredString items. The wheel library asks for each item's
 * text through getItemText and the count through getItemsCount, and the colour is read per index.
 * customizeView toggles a marker icon in each row depending on whether the text names the Placejam
 * WiFi category.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.ColoredString;
import com.telvinia.TelviNia.utils.Constants;

import java.util.List;

/**
 * Wheel adapter for a list of colored strings.
 */
public class ColoredArrayWheelAdapter extends AbstractWheelTextAdapter {
	
    private List<ColoredString> items;
    private Context ctx;

    /**
     * Constructor
     * @param context the current context
	 * @param items colored string's list
     */
    public ColoredArrayWheelAdapter(Context context, List<ColoredString> items) {
        super(context);
        ctx = context;

        // initialization
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
    	// Indexes outside 0..size-1 yield null instead of throwing.
    	String string = null;
        if (index >= 0 && index < items.size()) {
        	ColoredString item = items.get(index);
        	string = item.getString();
        }
        return string;
    }
    
    @Override
	public View getItem(int index, View convertView, ViewGroup parent) {
    	return super.getItem(index, convertView, parent);
	}

    @Override
    public int getItemsCount() {
        return items.size();
    }
    /**
     * Colour stored with the item at this index; it is not bounds-checked, unlike getItemText.
     */
    protected int getItemBackcolor(int index) {
    	return items.get(index).getColor();
    }
    @Override
    public void customizeView(View convertView, int index){
    	// Shows the pj_present marker when the item text contains the Placejam WiFi category label
    	// and otherwise hides it while keeping its space (INVISIBLE, not GONE).
    	if(items.get(index).getString().contains(Constants.CategoriaNegozi.Placejam_WiFi.cat))
    		convertView.findViewById(R.id.pj_present).setVisibility(View.VISIBLE);
    	else
    		convertView.findViewById(R.id.pj_present).setVisibility(View.INVISIBLE);
    }
}
