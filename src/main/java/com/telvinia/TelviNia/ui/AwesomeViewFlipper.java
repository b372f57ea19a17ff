/*
 * A flipper that changes the visible child on a horizontal fling. A leftward swipe slides forward
 * to the next child and a rightward swipe slides back to the previous one. Its children come from
 * the list passed to setmItems, which adds them straight away.
 */
package com.telvinia.TelviNia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.telvinia.TelviNia.R;

import java.util.ArrayList;

public class AwesomeViewFlipper extends ViewFlipper {
	ArrayList<View> mItems;
	
	public AwesomeViewFlipper(Context context) {
		super(context);
		ctx=context;
		init();
	}

	/**
	 * simpleOnGestureListener is a field initializer, so it is already set when a constructor
	 * calls this method. Both animation pairs are loaded once here and swapped in on each swipe.
	 */
	private void init() {
		gestureDetector = new GestureDetector(simpleOnGestureListener);
		animFlipInForeward = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_right);
		animFlipOutForeward = AnimationUtils.loadAnimation(ctx, R.anim.slide_out_left);
		animFlipInBackward = AnimationUtils.loadAnimation(ctx, android.R.anim.slide_in_left);
		animFlipOutBackward = AnimationUtils.loadAnimation(ctx, android.R.anim.slide_out_right);
	}

	public AwesomeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx=context;
		init();
	}
	Context ctx;
	Animation animFlipInForeward;
	Animation animFlipOutForeward;
	Animation animFlipInBackward;
	Animation animFlipOutBackward;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			// The horizontal travel must exceed 50 pixels. For example, moving from x=300 to x=200
			// is 100, a left swipe that shows the next child. Velocity is ignored.
			float sensitvity = 50;
			if ((e1.getX() - e2.getX()) > sensitvity) {
				SwipeLeft();
			} else if ((e2.getX() - e1.getX()) > sensitvity) {
				SwipeRight();
			}

			return true;
		}
	};

	private GestureDetector gestureDetector;
	/**
	 * mItems must be set first, and no view in it may already have a parent, because addView
	 * rejects such a view.
	 */
	public void loadViews() {

		for (View v:mItems){
			addView(v);
    	}

	}

	private void SwipeRight() {
		setInAnimation(animFlipInBackward);
		setOutAnimation(animFlipOutBackward);
		showPrevious();
	}

	private void SwipeLeft() {
		setInAnimation(animFlipInForeward);
		setOutAnimation(animFlipOutForeward);
		showNext();
	}

	public ArrayList<View> getmItems() {
		return mItems;
	}

	public void setmItems(ArrayList<View> mItems) {
		this.mItems = mItems;
		loadViews();
	}
	
};
