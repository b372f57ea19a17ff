package com.telvinia.TelviNia.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * AutoCompleteTextView che avvia la ricerca dei suggerimenti solo dopo una pausa nella scrittura
 * e mostra un indicatore mentre la ricerca e' in corso.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

	private static final int MESSAGE_TEXT_CHANGED = 100;
	private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

	private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;
	private ProgressBar mLoadingIndicator;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mLoadingIndicator != null)
				mLoadingIndicator.setVisibility(View.VISIBLE);
			DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};

	public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingIndicator(ProgressBar progressBar) {
		mLoadingIndicator = progressBar;
	}

	/**
	 * @param autoCompleteDelay attesa in millisecondi dopo l'ultimo tasto
	 */
	public void setAutoCompleteDelay(int autoCompleteDelay) {
		mAutoCompleteDelay = autoCompleteDelay;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// un tasto nuovo sostituisce la ricerca in attesa
		mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text), mAutoCompleteDelay);
	}

	@Override
	public void onFilterComplete(int count) {
		if (mLoadingIndicator != null)
			mLoadingIndicator.setVisibility(View.GONE);
		super.onFilterComplete(count);
	}
}
