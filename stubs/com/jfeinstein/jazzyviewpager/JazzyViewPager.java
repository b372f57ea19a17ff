/*
 * Stand-in for JazzyViewPager (com.jfeinstein.jazzyviewpager), a ViewPager with page-transition effects that no
 * registry serves. Only the members the app calls: the app uses the Standard effect (the plain ViewPager paging)
 * and the registry of page objects by position that its adapters use in instantiateItem/destroyItem.
 */
package com.jfeinstein.jazzyviewpager;

import java.util.HashMap;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class JazzyViewPager extends ViewPager {

	/** Effetti di transizione fra le pagine. */
	public enum TransitionEffect {
		Standard
	}

	/** Oggetto di ogni pagina (quello restituito da instantiateItem), per posizione. */
	private final HashMap<Integer, Object> mOggetti = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Imposta l'effetto di transizione: Standard è lo scorrimento normale del ViewPager, non c'è altro da fare. */
	public void setTransitionEffect(TransitionEffect effect) {
	}

	/** Registra l'oggetto della pagina in posizione {@code position}. */
	public void setObjectForPosition(Object obj, int position) {
		mOggetti.put(position, obj);
	}

	/** La vista figlia che mostra l'oggetto registrato per {@code position}; null se non c'è. */
	public View findViewFromObject(int position) {
		Object obj = mOggetti.get(position);
		if (obj == null)
			return null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (getAdapter().isViewFromObject(child, obj))
				return child;
		}
		return null;
	}
}
