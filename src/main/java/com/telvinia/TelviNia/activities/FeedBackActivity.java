/*
 * Collects free feedback text and sends it to the server's usage endpoint as a Feedback_ event,
 * then closes the screen; an empty or whitespace-only entry shows an error on the field and keeps
 * the screen open.
 */
package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Feedback dell'utente (dalla notifica "Invita gli Amici"): il testo va al server come evento Feedback_.
 */
public class FeedBackActivity extends Activity {

	private EditText mFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		mFeedback = (EditText) findViewById(R.id.feedback_editText);
		Button send = (Button) findViewById(R.id.sendFeedBack);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	private void sendFeedback() {
		String text = mFeedback.getText().toString().trim();
		if (text.equals("")) {
			mFeedback.setError("Scrivi il tuo feedback prima di inviarlo");
			return;
		}
		try {
			// The trimmed text is URL-encoded and appended directly after the Feedback_ prefix, so
			// "ciao mondo" becomes event=Feedback_ciao+mondo.
			String url = Constants.LINK_UsoApp + "so=android&event=Feedback_" + URLEncoder.encode(text, "UTF-8");
			new AsyncHttpRequest().execute(url);
		} catch (UnsupportedEncodingException e) {
		}
		// Closes right after queuing the request, without waiting for the server's reply.
		finish();
	}
}
