package com.telvinia.TelviNia.utils;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Long polling: ripete la GET dell'indirizzo finche' non si chiama disconnect(); ogni risposta va a
 * CallBack.onResult sul thread dell'interfaccia. Senza risposta (rete assente, tempo scaduto) si riprova.
 */
public class LongPoling {

	/** il server tiene aperta la richiesta finche' non ha un esito */
	private static final int TIMEOUT = 60000;
	/** pausa prima di una nuova richiesta */
	private static final int PAUSA = 2000;

	private String url;
	private CallBack callBack;
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean connesso;
	/** cresce a ogni disconnect(): la risposta di una richiesta di prima non vale piu' */
	private volatile int giro;

	public LongPoling(String url, CallBack callBack) {
		this.url = url;
		this.callBack = callBack;
	}

	public void connect() {
		connesso = true;
		richiesta();
	}

	/** Dopo questa chiamata il CallBack non viene piu' chiamato */
	public void disconnect() {
		connesso = false;
		giro++;
		// Also drops any restart or response already queued on the main thread.
		handler.removeCallbacksAndMessages(null);
	}

	private void richiesta() {
		// Snapshot of the round. A response that arrives after disconnect() finds a different
		// giro, even if connect() was called again. It is dropped, so an old request can never
		// reach the CallBack or start a second loop.
		final int mio = giro;
		new Thread(new Runnable() {
			public void run() {
				final JSONObject json = new JSONParser().getJSONFromUrl(url, TIMEOUT);
				handler.post(new Runnable() {
					public void run() {
						if (mio == giro)
							risposta(json);
					}
				});
			}
		}).start();
	}

	private void risposta(JSONObject json) {
		if (!connesso)
			return;
		if (json != null)
			callBack.onResult(json);
		// il CallBack chiama disconnect() quando l'esito e' definitivo
		if (connesso)
			handler.postDelayed(new Runnable() {
				public void run() {
					if (connesso)
						richiesta();
				}
			}, PAUSA);
	}

	public interface CallBack {
		void onResult(JSONObject json);
	}
}
