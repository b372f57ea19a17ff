/*
 * A background task that asks the server to add the card cardId for the stored uuid and sorts the
 * JSON reply into a status string. Some replies act on the calling activity directly. "MX" opens
 * the preference screen with the user's limits, "NO" shows a cannot-add message and closes, and
 * "ER" redirects to registration. Whatever the outcome, onPostExecute broadcasts the sync action.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telvinia.TelviNia.activities.PreferenceActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AggiungiTessera extends AsyncTask<String, String, String> {

	private Activity ctx;
	private static final String ESITO_SUCCESS = "success";
	private static final String ESITO_REDIRECT = "limit";
	private static final String ESITO_NO_INTERNET = "no_internet";
	private static final String ESITO_WEB_LOGIN = "web_login";
	private String LINK_AggiungiTessera;
	String uuid;
	private String cardId;

	public AggiungiTessera(Activity ctx, String cardId) {
		this.ctx = ctx;
		this.cardId = cardId;
		uuid=Utility.LoadUIIDFromDb(ctx);
		// The link is fixed here, so the uuid read now is the one sent, and the arguments passed
		// to execute are ignored.
		LINK_AggiungiTessera = Constants.LINK_AggiungiCarta
				+ "uuid=" + uuid
				+ "&card=" + cardId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Sends the add-card request; only an "OK" result yields success.
	 * */
	protected String doInBackground(String... args) {

		// This default also covers a missing reply, an "error" key, a missing "result" and the MX,
		// NO and ER branches.
		String status = ESITO_NO_INTERNET;
		if (!Utility.isInternetOn(ctx)) {
			status = ESITO_NO_INTERNET;
		} else {
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(LINK_AggiungiTessera,
					false);
			try {
				if (json != null)
					if (!json.isNull("web_login")) {
						status = ESITO_WEB_LOGIN;
					} else if (!json.isNull("error")) {
						status = ESITO_NO_INTERNET;
					} else {
						if (json.isNull("result")) {
							status = ESITO_NO_INTERNET;
							// getInt throws when "success" is absent or not numeric, and the catch
							// below only logs it.
							json.getInt("success");
						} else {
							String res = json.getString("result");
							if (res.equals("OK")) {
								status = ESITO_SUCCESS;
								return status;
							} else if (res.equals("MX")) {
								Intent intent = new Intent();
								intent.setClass(ctx, PreferenceActivity.class);
								// The first element of "userinfo" supplies the limits and contact
								// flags, which are passed as extras along with the card id and an
								// mx marker.
								JSONObject o = json
										.getJSONArray("userinfo").getJSONObject(
												0);

								intent.putExtra("userresearchlimit", o.getString("userresearchlimit"));
								intent.putExtra("usercardlimit", o.getString("usercardlimit"));
								intent.putExtra("usermail", o.getBoolean("usermail"));
								intent.putExtra("usermailadv", o.getBoolean("usermailadv"));
								intent.putExtra("userphone", o.getBoolean("userphone"));
								intent.putExtra("userphoneadv", o.getBoolean("userphoneadv"));

								intent.putExtra("cardID", cardId);

								intent.putExtra("mx", true);
								ctx.startActivity(intent);
								ctx.finish();
							} else if (res.equals("NO")) {
								// The dialog and finish must run on the UI thread, which is why
								// this worker method uses runOnUiThread.
								ctx.runOnUiThread(new Runnable() {
									@Override
									public void run() {

										Utility.CantAddCard(ctx);
										ctx.finish();
									}
								});
							} else if (res.equals("ER")) {
								ctx.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Utility.redirect2Register(ctx);
									}
								});
							}
						}
					}
			} catch (JSONException e) {
				Log.d("Json error", e.getMessage());
			}
		}
		return status;
	}

	protected void onPostExecute(String result) {
		if (result.equals(ESITO_WEB_LOGIN)) {
		} else if (result.equals(ESITO_NO_INTERNET)) {
		}


		// The broadcast is sent for every result, so listeners refresh even after a failure.
		Intent intent = new Intent ();
		intent.setAction(Constants.synchroBroadCastFilter);
		ctx.sendBroadcast(intent);

	}

}
