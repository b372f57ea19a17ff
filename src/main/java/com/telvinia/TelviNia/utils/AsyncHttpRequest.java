/*
 * Requests the first URL through JSONParser on a background thread and discards whatever comes
 * back.
 */
package com.telvinia.TelviNia.utils;

import android.os.AsyncTask;

public class AsyncHttpRequest extends AsyncTask<String, Void, Void> {
	
	@Override
	protected Void doInBackground(String... urls) {
		JSONParser jParser = new JSONParser();
		jParser.getJSONFromUrl(urls[0], false);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	}
}
