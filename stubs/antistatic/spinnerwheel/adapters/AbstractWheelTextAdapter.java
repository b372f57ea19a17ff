/*
 * Stand-in for antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (android-spinnerwheel), which no
 * registry serves, in the locally modified form the app uses: besides the item layout, its text view and the text
 * colour, a background view coloured per item (hook getItemBackcolor) and a last hook customizeView.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter di voci di testo per la rotella: ogni voce è il layout {@link #setItemResource(int)}, con il testo
 * nella TextView {@link #setItemTextResource(int)} e lo sfondo della vista {@link #setItemBackgroundResource(int)}
 * colorato con {@link #getItemBackcolor(int)}.
 */
public abstract class AbstractWheelTextAdapter {

	private final LayoutInflater mInflater;
	private int mItemResourceId;
	private int mItemTextResourceId;
	private int mItemBackgroundResourceId;
	/** Colore del testo; null = quello del layout. */
	private Integer mTextColor;

	protected AbstractWheelTextAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Numero delle voci. */
	public abstract int getItemsCount();

	/** Testo della voce {@code index}. */
	protected abstract CharSequence getItemText(int index);

	/** Layout di una voce. */
	public void setItemResource(int itemResourceId) {
		mItemResourceId = itemResourceId;
	}

	/** Id della TextView del testo nel layout della voce. */
	public void setItemTextResource(int itemTextResourceId) {
		mItemTextResourceId = itemTextResourceId;
	}

	/** Id della vista, nel layout della voce, che prende il colore di {@link #getItemBackcolor(int)}. */
	public void setItemBackgroundResource(int itemBackgroundResourceId) {
		mItemBackgroundResourceId = itemBackgroundResourceId;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	/** Colore di sfondo della voce {@code index}; trasparente se la sottoclasse non dice altro. */
	protected int getItemBackcolor(int index) {
		return Color.TRANSPARENT;
	}

	/** Ultimo ritocco della vista della voce {@code index}, per le sottoclassi. */
	protected void customizeView(View convertView, int index) {
	}

	/** La vista della voce {@code index}: il layout (gonfiato o riusato), il testo, i colori, poi customizeView. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(mItemResourceId, parent, false);
		TextView text = (TextView) convertView.findViewById(mItemTextResourceId);
		text.setText(getItemText(index));
		if (mTextColor != null)
			text.setTextColor(mTextColor);
		if (mItemBackgroundResourceId != 0)
			convertView.findViewById(mItemBackgroundResourceId).setBackgroundColor(getItemBackcolor(index));
		customizeView(convertView, index);
		return convertView;
	}
}
