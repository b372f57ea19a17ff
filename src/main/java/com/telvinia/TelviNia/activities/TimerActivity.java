/*
 * Calls scanSlideIn() once the screen has gone ATTESA_SCAN milliseconds without a touch. Each
 * touch restarts the countdown on a main-thread Handler, and onDestroy drops any pending run.
 */
package com.telvinia.TelviNia.activities;

import android.os.Handler;
import android.view.MotionEvent;

import it.willycode.slidingactivities.SlidingActivity;

/**
 * Schermata che chiama scanSlideIn() qualche secondo dopo l'ultimo tocco
 */
public class TimerActivity extends SlidingActivity {

	private static final int ATTESA_SCAN = 3000;

	private final Handler mTimer = new Handler();
	private final Runnable mScanSlideIn = new Runnable() {
		@Override
		public void run() {
			scanSlideIn();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Removing before reposting keeps at most one pending run, so a burst of touches yields a
		// single call 3000 ms after the last one.
		mTimer.removeCallbacks(mScanSlideIn);
		mTimer.postDelayed(mScanSlideIn, ATTESA_SCAN);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		mTimer.removeCallbacks(mScanSlideIn);
		super.onDestroy();
	}

	/**
	 * Nessun tocco da ATTESA_SCAN millisecondi
	 */
	public void scanSlideIn() {
	}
}
