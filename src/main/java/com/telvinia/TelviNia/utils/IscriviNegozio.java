/*
 * Subscribes the user to a shop's news, or removes the subscription, by calling the server in the
 * background. Only when the server answers OK does it update the local subscribed-shops table.
 * onPostExecute then reports the outcome: OK, NO or ER call the matching finishListener method, a
 * null reply opens the connection-check dialog, and any other result is ignored.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Iscrive l'utente alle notizie di un negozio (o lo cancella) sul server e nella tabella dei negozi
 * iscritti; l'esito va al finishListener sul thread dell'interfaccia.
 */
public class IscriviNegozio extends AsyncTask<Void, Void, JSONObject> {

	private Activity ctx;
	private String c2id;
	private String c2name;
	private boolean iscrivi;
	private finishListener listener;

	/**
	 * @param iscrivi true iscrive, false cancella l'iscrizione
	 */
	public IscriviNegozio(Activity ctx, String c2id, String c2name, boolean iscrivi, finishListener listener) {
		this.ctx = ctx;
		this.c2id = c2id;
		this.c2name = c2name;
		this.iscrivi = iscrivi;
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		// The locally stored uuid identifies the device, and iscrivi is appended as the text
		// "true" or "false".
		String link = Constants.LINK_IscriviNegozio + "uuid=" + Utility.LoadUIIDFromDb(ctx)
				+ "&c2id=" + c2id + "&iscrivi=" + iscrivi;
		JSONObject json = new JSONParser().getJSONFromUrl(link, false);
		if (json != null && json.optString("result").equals("OK")) {
			MyDb db = MyDb.getInstance(ctx);
			if (iscrivi)
				db.insertNegozioIscritto(c2id, c2name);
			else
				db.cancellaNegozioIscritto(c2id);
		}
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (json == null) {
			Utility.controllaConnessioneDialog(ctx);
			return;
		}
		String result = json.optString("result");
		if (result.equals("OK"))
			listener.finishOK();
		else if (result.equals("NO"))
			listener.finishNO();
		else if (result.equals("ER")) {
			try {
				listener.finishER(json);
			} catch (JSONException e) {
				// A JSONException thrown by finishER is only logged, and no other callback
				// follows.
				Log.e("IscriviNegozio", "userinfo mancante: " + e.getMessage());
			}
		}
	}

	public interface finishListener {
		void finishOK();

		void finishER(JSONObject json) throws JSONException;

		void finishNO();
	}
}
