package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Avvio dell'app: al primo avvio crea l'uuid del dispositivo e lo registra sul server
 * con una sincronizzazione, poi apre la lista dei negozi
 */
public class SplashActivity extends Activity {

	/** extra di Utility.redirect2Register: il server non conosce il dispositivo, va registrato di nuovo */
	public static final String REGISTRA = "registra";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		boolean registra = getIntent().getBooleanExtra(REGISTRA, false);
		if (Utility.LoadUIIDFromDb(this).equals("")) {
			String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			MyDb.getInstance(this).insertREGISTRAZIONE(data, "", Utility.generateRandomUUID());
			registra = true;
		}
		if (registra) {
			new RegistraTask().execute();
		} else {
			apriNegozi();
		}
	}

	private class RegistraTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return Utility.performSyncro(SplashActivity.this, Utility.buildSincroLink(SplashActivity.this));
		}

		@Override
		protected void onPostExecute(String result) {
			apriNegozi();
		}
	}

	private void apriNegozi() {
		Intent i = new Intent(this, ShopActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
