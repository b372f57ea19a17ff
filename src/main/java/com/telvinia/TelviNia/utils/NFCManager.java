package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;

import com.renbevex.smarttag.ProgressListener;
import com.renbevex.smarttag.SmartTag;
import com.renbevex.smarttag.SmartTagException;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.CardItem;

/**
 * Mostra il codice della carta aperta su uno SmartTag Renbevex (tag NFC con display e-paper).
 * <p>
 * La carta aperta nel portafoglio arma il suo primo codice ({@link #onClick(CardItem)}); una tag avvicinata
 * mentre la schermata e' in primo piano ({@link #startNfcAdapter()}) riceve l'immagine di quel codice
 * ({@link #mangageNfcIntent(Intent)}). In modalita' lettura (lista negozi) le tag restano all'app e non si scrive nulla.
 * </p>
 * Il broadcast smartag.newcode.intentfilter di JazzyCardViewPagerAdapter non arma nulla: parte a ogni pagina
 * di codice creata, anche quelle vicine non visibili e quelle delle carte chiuse o dei negozi, quindi non dice
 * quale codice l'utente ha davanti; la carta da armare la sceglie il portafoglio.
 */
public class NFCManager {

	public interface ToastListener {
		void toastThisMsg(String msg);
	}

	/** Modello dello SmartTag: indice in R.array.nfc_model_array */
	public static int MODEL = 0;

	/** Display (larghezza, altezza) di ogni modello, nell'ordine di R.array.nfc_model_array */
	private static final int[][] MODEL_SIZE = { { 264, 176 }, { 200, 96 } };

	private Activity mActivity;
	private NfcAdapter mNfcAdapter;
	private ToastListener mToastListener;
	private boolean mReadMode = false;
	/** codice armato (2 caratteri del tipo + codice), null se nessuno */
	private String mCode;

	public NFCManager(Activity activity) {
		setActivity(activity);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
		mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
	}

	public void setmToastListener(ToastListener listener) {
		mToastListener = listener;
	}

	private void toast(String msg) {
		if (mToastListener != null)
			mToastListener.toastThisMsg(msg);
	}

	/** Le tag avvicinate arrivano all'activity (onNewIntent) finche' e' in primo piano. */
	public void startNfcAdapter() {
		if (mNfcAdapter == null) {
			toast("NFC non disponibile su questo dispositivo");
			return;
		}
		Intent intent = new Intent(mActivity, mActivity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// mutabile: il sistema vi aggiunge la tag
		PendingIntent pi = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_MUTABLE);
		mNfcAdapter.enableForegroundDispatch(mActivity, pi, null, null);
	}

	/** Disarma il codice e lascia le tag al sistema. */
	public void stopNfcAdapter() {
		mCode = null;
		if (mNfcAdapter != null)
			mNfcAdapter.disableForegroundDispatch(mActivity);
	}

	/** Modalita' lettura: le tag restano all'app, non si scrive nulla. */
	public void ActivateReadMode() {
		mReadMode = true;
		mCode = null;
	}

	/** Arma il primo codice della carta; una carta senza codici disarma. */
	public void onClick(CardItem card) {
		mReadMode = false;
		mCode = null;
		for (CardContentItem c : card.getContents()) {
			if (c.HAS_CODE) {
				mCode = c.getCardDesc();
				break;
			}
		}
	}

	/** Una tag avvicinata riceve l'immagine del codice armato. */
	public void mangageNfcIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null || mReadMode)
			return;
		if (mCode == null) {
			toast("Apri una carta con un codice per mostrarlo sul tag");
			return;
		}
		new WriteTagTask(tag, mCode).execute();
	}

	/** Il codice disegnato alla misura del display del modello MODEL, centrato su fondo bianco. */
	private static Bitmap tagImage(String code) {
		int w = MODEL_SIZE[MODEL][0];
		int h = MODEL_SIZE[MODEL][1];
		Bitmap codeBmp = Utility.getBitmapCodeFromCardId(code, code.substring(0, 2), h);
		if (codeBmp == null)
			return null;
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		float scale = Math.min((float) w / codeBmp.getWidth(), (float) h / codeBmp.getHeight());
		int cw = Math.round(codeBmp.getWidth() * scale);
		int ch = Math.round(codeBmp.getHeight() * scale);
		int left = (w - cw) / 2;
		int top = (h - ch) / 2;
		canvas.drawBitmap(codeBmp, null, new Rect(left, top, left + cw, top + ch), null);
		return image;
	}

	private class WriteTagTask extends AsyncTask<Void, Integer, String> implements ProgressListener {
		private final Tag tag;
		private final String code;
		private ProgressDialog progress;
		private int max;

		WriteTagTask(Tag tag, String code) {
			this.tag = tag;
			this.code = code;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(mActivity);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage("Scrittura sul tag, tieni il telefono vicino allo SmartTag...");
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			Bitmap image = tagImage(code);
			if (image == null)
				return "Impossibile disegnare il codice di questa carta";
			try {
				SmartTag.writeImage(tag, image, this);
			} catch (SmartTagException e) {
				return "Scrittura sul tag non riuscita (errore " + e.getTagStatus() + "), riprova";
			}
			return "Codice scritto sul tag";
		}

		@Override
		public void onMaxChanged(int max) {
			this.max = max;
		}

		@Override
		public void onProgress(int value) {
			publishProgress(max, value);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setMax(values[0]);
			progress.setProgress(values[1]);
		}

		@Override
		protected void onPostExecute(String msg) {
			progress.dismiss();
			toast(msg);
		}
	}
}
