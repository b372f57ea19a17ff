/*
 * Plays an entry animation when the layout becomes VISIBLE and an exit animation when it becomes
 * INVISIBLE or GONE; an animation left null is skipped.
 */
package com.telvinia.TelviNia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * LinearLayout che si anima quando compare (animazione di entrata) e quando si nasconde (di uscita).
 */
public class AnimLinearLayout extends LinearLayout {

	private Animation inAnimation;
	private Animation outAnimation;

	public AnimLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Only a real change of visibility animates, so repeated calls with the same value do not
		// restart the animation.
		if (getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				if (inAnimation != null)
					startAnimation(inAnimation);
			} else if (outAnimation != null) {
				startAnimation(outAnimation);
			}
		}
		super.setVisibility(visibility);
	}
}
