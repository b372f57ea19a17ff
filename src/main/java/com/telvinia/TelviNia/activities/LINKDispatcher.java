/*
 * Handles links opened in the app and sends each one to a server action or shows a warning. A link
 * that matches the action prefix and carries a bol= or cbk= parameter plus tk= starts a background
 * task, which first syncs and then calls performAddBollini. Each server answer then leads to a
 * broadcast, a dialog or a redirect. Other matching links go to ShopDetail, unless they contain
 * "aggiungi tessera". The FINISH flag is shared by performAddBollini and the task, and
 * onPostExecute closes the activity only when that flag is true.
 */
package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.JSONParser;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LINKDispatcher extends Activity {

	/**
	 * Key in the server's JSON reply that holds the card purchase link. It is read only when the
	 * result is "FRM".
	 */
	public static final String CARDBUYLINK ="cardbuylink";
	
	private String dataString;
	/**
	 * Only an "OK" add result sets this to true. Every other outcome leaves the activity open, so
	 * the dialog or redirect it shows keeps a host.
	 */
	private boolean FINISH=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent(); 
		if (intent != null) {
			dataString = intent.getDataString(); 
			// Any data string without the action prefix, including a null one, gets the warning
			// alert instead. Its OK button closes the activity.
			if (dataString != null && dataString.contains("http://www.deal-links.example/act?")) {
				// A link needs a token together with a bollini or cashback parameter to go through
				// sync and add. Other action links are forwarded to the shop page, and those
				// containing "aggiungi tessera" start nothing.
				if ((dataString.contains("bol=")||dataString.contains("cbk="))&&dataString.contains("tk=")){
					AggiungiBolliniTask m = new AggiungiBolliniTask();
					m.execute();
				}else {
					if (!dataString.contains("aggiungi tessera")){
						try {
							goToShop(dataString);
						} catch (UnsupportedEncodingException e) {
							//never append
						}					
					}				
				}
			}else{
				String title="Attenzione";
				String message="Non ci sembra un codice valido.";
				final Alert.BListener okLis=new Alert.BListener() {
					@Override
					public String getB() {return "OK";}
					@Override
					public void bClicked() {finish();}
				};
				Alert a=new Alert(LINKDispatcher.this, title, message, okLis);
				a.show();
			}
		}
		else {
			// With no intent there is nothing to dispatch, so the activity closes at once.
			finish();
		}
	}


	private class AggiungiBolliniTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog progDialog;

		@Override
		protected Void doInBackground(Void... arg0) {
			
			String LINK_SyncroComplete = Utility.buildSincroLink(LINKDispatcher.this);
			String result=Utility.performSyncro(LINKDispatcher.this, LINK_SyncroComplete);
			// The add request runs only after the sync returns "success". "web_login" shows the
			// login dialog only on Wi-Fi, and "limit" sends the user to registration. Any other
			// result does nothing more, and FINISH stays false.
			if (result.equals("success")){
				Log.d("ADD_BOLL","Syncro success");
				boolean res=performAddBollini();
				// False covers a null reply, an unknown result code and encoding or JSON errors.
				// In each of these cases the connection check dialog is shown.
				if (!res){
					//qualcosa non è andato bene
					FINISH=false;
					runOnUiThread(new Runnable() {
						public void run() {
							Utility.controllaConnessioneDialog(LINKDispatcher.this);
						}
					});
				}
			}else if (result.equals("web_login")){
				FINISH=false;
				
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
 				boolean isWiFi = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
				if (isWiFi) {
					runOnUiThread(new Runnable() {
						public void run() {
							Utility.webLoginDialog(LINKDispatcher.this);
						}
					});
				} 
			}else if (result.equals("limit")){
				FINISH=false;
				runOnUiThread(new Runnable() {
					public void run() {
						Utility.redirect2Register(LINKDispatcher.this);
					}
				});
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progDialog.setCancelable(false);
			if (progDialog.isShowing()) progDialog.dismiss();
			if (FINISH){
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			// setCancelable(false) runs after the earlier setCancelable(true), so the user cannot
			// dismiss the dialog while the task runs.
			progDialog = new ProgressDialog(LINKDispatcher.this);
			progDialog.setCancelable(true);
			progDialog.setMessage(getString(R.string.loading_data));
			progDialog.setCanceledOnTouchOutside(false);
			progDialog.setCancelable(false);
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progDialog.show();
		}
	}

	/**
	 * Sends the full incoming link, URL-encoded, as the url parameter together with the device
	 * uuid. ShopDetail receives it under this class's name as the extra key. finish removes the
	 * dispatcher from the back stack.
	 */
	private void goToShop(String urlHk) throws UnsupportedEncodingException{
		String uuid = Utility.LoadUIIDFromDb(LINKDispatcher.this);
		String url=Constants.LINK_Uri+"uuid="+ uuid+"&url="+URLEncoder.encode(urlHk, "UTF-8");
		Intent i=new Intent();
		i.putExtra(LINKDispatcher.class.getName(), url);
		i.setClass(LINKDispatcher.this, ShopDetail.class);
		startActivity(i);
		finish();
	}

	/**
	 * Runs on the task's background thread, so every UI step is posted with runOnUiThread. It
	 * returns true for any recognised result code (OK, FUL, NO, ER, FRM) and false otherwise.
	 */
	public boolean performAddBollini(){

		boolean retV=false;

		String uuid = Utility.LoadUIIDFromDb(LINKDispatcher.this);

		// "0,0" is sent when setupGPS returns no location. For a fix at 45.5, 9.2 the parameter
		// becomes "45.5,9.2".
		String gps="0,0";

		Location mLoc=Utility.setupGPS(this, false);
		if (mLoc!=null){
			String mLat=Double.toString(mLoc.getLatitude());
			String mLng=Double.toString(mLoc.getLongitude());
			gps=mLat+","+mLng;
		} 

		try {
			String LINK_AddBollini=Constants.LINK_Uri +"uuid=" + uuid + "&gps=" + gps+"&url="+URLEncoder.encode(dataString, "UTF-8");

			JSONParser jParser = new JSONParser();

			JSONObject json = jParser.getJSONFromUrl(LINK_AddBollini, false);

			if (json != null) {
				String res=json.getString("result");
				if (res.equals("OK")){
					// On OK the local data is updated from the reply. The broadcast lets listeners
					// refresh, and FINISH lets onPostExecute close the screen.
					Utility.syncSuccessOperation(json, LINKDispatcher.this);

					Intent intent=new Intent(Constants.addBolliniBroadCastFilter);
					sendBroadcast(intent);
					retV=FINISH=true;
				}else if (res.equals("FUL")){
					final Activity dispatcher=this;
					runOnUiThread(new Runnable() {
						@Override
						public void run() { 
							FINISH=false;
							Utility.FullBol(dispatcher);
						}
					});
					retV=true;
				}else if (res.equals("NO")){
					final Activity dispatcher=this;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FINISH=false;
							Utility.CantAddBol(dispatcher);
						}
					});
					retV=true;
				}else if (res.equals("ER")){
					FINISH=false;
					final Activity dispatcher=this;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.redirect2Register(dispatcher);
						}
					});
					retV=true;
				}else if (res.equals("FRM")){
					// The purchase link gets the first stored user's id, mail and phone, and a
					// stored "null" string becomes empty. With no user row all three stay empty,
					// so "X" becomes "X?user=&mail=&phone=".
					if (json.has(CARDBUYLINK) && !json.isNull(CARDBUYLINK)){
						String cardbuylink=json.getString(CARDBUYLINK);
						String mail="";
						String idUser="";
						String phoneNumber="";					
						Cursor c=MyDb.getInstance(LINKDispatcher.this).fetchUsers();
						final int idIndex=c.getColumnIndex("userid");
						final int mailIndex=c.getColumnIndex("usermail");
						final int phoneNumberIndex=c.getColumnIndex("userphone");
						if(c.getCount()!=0){
							c.moveToFirst();
							mail=c.getString(mailIndex);
							idUser=c.getString(idIndex);
							phoneNumber=c.getString(phoneNumberIndex);
							if (mail.equals("null")) mail="";
							if (phoneNumber.equals("null")) phoneNumber="";
						}
						c.close();	
						final String specialLink=cardbuylink+"?user="+idUser+"&mail="+URLEncoder.encode(mail, "UTF-8")+"&phone="+URLEncoder.encode(phoneNumber, "UTF-8");
						FINISH=false;
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Utility.AddBolliniDialog(LINKDispatcher.this, specialLink, LINKDispatcher.this);
							}
						});
					}
					retV=true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			retV=false;
		} catch (JSONException e) {
			retV=false;
		} 
		return retV;
	}

	@Override
	protected void onDestroy() {
		// Shows the notification every time this activity is destroyed.
		Utility.showNotification();
		super.onDestroy();
	}
}
