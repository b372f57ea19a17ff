/*
 * Shows a QR code built from a fresh token and keeps a long-poll connection open to the
 * credit-reset endpoint for as long as the dialog is open. Each server reply picks the next step:
 * close and refresh the host, make a new code and reconnect, redirect to registration, or warn the
 * user. Ticking the checkbox and pressing the button zeroes the credits instead: an AsyncTask
 * updates local card data for cashback cards, stops the poll, calls the reset endpoint directly
 * and refreshes the host. onAttach must run first, because ctx and mListener are used everywhere
 * after it; uuid, gps, tokenGenerato and lp are set in onCreateDialog and then reused by the
 * callback and the task.
 */
package com.telvinia.TelviNia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.JSONParser;
import com.telvinia.TelviNia.utils.LongPoling;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.QRCodeEncoder;
import com.telvinia.TelviNia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finestra di utilizzo crediti
 *
 */
public class UsaCreditiDialogFragment extends DialogFragment {
	/**
	 * The activity that creates an instance of this dialog fragment must implement this 
	 * interface to be notified when the credits have been used.
	 */
	public interface UsaCreditiFinishListener {
		public void finishRefresh();
	}

	/**
	 * Labels for the action button; the checkbox listener swaps between them.
	 */
	final CharSequence cancella_text = "Azzera crediti";
	final CharSequence non_cancellare_text = "Annulla";

	// Use this instance of the interface to deliver action events
	private UsaCreditiFinishListener mListener;

	/**
	 * c2Id, cardType, cSaved and cSavedAll are copied from the arguments in onCreate; for cashback
	 * cards the task parses cSaved and cSavedAll as doubles, so both must be numeric strings.
	 */
	private String c2Id;
	private String cardType;
	private String cSaved;
	private String cSavedAll;
	/**
	 * The short factory stores an empty shop id, so the reset links then carry an empty c2id
	 * parameter.
	 */
	private String cShopid = "";
	private ImageView qrimageView;
	private Activity ctx;
	private String uuid;
	private String gps;
	/**
	 * The current long-poll connection; it is replaced on a "NEW" reply and disconnected by the
	 * task and by onDismiss.
	 */
	private LongPoling lp;

	/**
	 * idUser and tokenGenerato stay empty and bmp stays null when the users table has no row, so
	 * the image view is set to no bitmap.
	 */
	String idUser = "";
	String tokenGenerato = "";
	Bitmap bmp = null;

	/**
	 * Same as the five-argument factory, but with an empty shop id.
	 */
	public static UsaCreditiDialogFragment newInstance(String c2Id, String cardType,
			String cSaved, String cSavedAll) {
		UsaCreditiDialogFragment f = new UsaCreditiDialogFragment();
		Bundle args = new Bundle();
		args.putString("c2Id", c2Id);
		args.putString("cardType", cardType);
		args.putString("cSaved", cSaved);
		args.putString("cSavedAll", cSavedAll);
		args.putString("cShopid", "");
		f.setArguments(args);
		return f;
	}

	public static UsaCreditiDialogFragment newInstance(String c2Id, String cardType,
			String cSaved, String cSavedAll,
			String cShopid) {
		UsaCreditiDialogFragment f = new UsaCreditiDialogFragment();
		Bundle args = new Bundle();
		args.putString("c2Id", c2Id);
		args.putString("cardType", cardType);
		args.putString("cSaved", cSaved);
		args.putString("cSavedAll", cSavedAll);
		args.putString("cShopid", cShopid);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is non-null only when the fragment was built through one of the
		// factories.
		c2Id = getArguments().getString("c2Id");
		cardType = getArguments().getString("cardType");
		cSaved = getArguments().getString("cSaved");
		cSavedAll = getArguments().getString("cSavedAll");
		cShopid = getArguments().getString("cShopid");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the UsaCreditiFinishListener so we can send events to the host
			mListener = (UsaCreditiFinishListener) activity;
			// Kept as the context for database, GPS and UI-thread calls; the cast above fails
			// first if the activity lacks the listener.
			ctx = activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.usa_crediti, null);

		// The back key only dismisses the dialog, which also ends the long poll through onDismiss.
		v.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK ) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		// qrcode
		MyDb db = MyDb.getInstance(ctx);
		// Only the first user row is used.
		Cursor c = db.fetchUsers();     
		int iId = c.getColumnIndex("userid");
		uuid = Utility.LoadUIIDFromDb(ctx);
		if (c.getCount() != 0 ) {
			c.moveToFirst();
			idUser = c.getString(iId);
			// GENERA BARCODE
			String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0,13);
			// uuid must have at least two characters, or substring throws.
			String token = uuid.substring(0,2) + timeStamp + Utility.generateRandomUUID();
			int smallerDimension = Utility.getCodeDimmension(ctx);
			String format = Utility.getBarCodeFormat(Constants.CardType.QRCODE.first2Chars);
			// The token is two uuid characters, then the timestamp digits, then a random UUID,
			// then the user id; the QR code and the poll link both carry it.
			tokenGenerato = token + idUser;   
			// An empty format skips encoding and leaves bmp unchanged.
			if (!format.equals("")) {
				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(tokenGenerato, null,
						"TEXT_TYPE", format, smallerDimension);
				try {
					bmp = qrCodeEncoder.encodeAsBitmap();
				} catch (WriterException e1) {	
				} catch (IllegalArgumentException e1) {					
					Log.e("BARCODE", e1.getMessage());
				}
			}	
		}
		// The cursor is closed whether or not a row was found.
		c.close();
		qrimageView = (ImageView)v.findViewById(R.id.qrimageView);
		qrimageView.setImageBitmap(bmp);

		final CheckBox canc_choice = (CheckBox)v.findViewById(R.id.canc_choice);
		final Button choice = (Button) v.findViewById(R.id.choice);
		// Only the label and background change here; the reset itself runs only on click.
		canc_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					choice.setText(cancella_text);
					choice.setBackgroundResource(R.drawable.reg_iscriviti);
				}
				else {
					choice.setText(non_cancellare_text);
					choice.setBackgroundResource(R.drawable.reg_iscriviti_off);
				}
			}
		});
		// The task starts only when the box is checked, but the dialog is dismissed either way.
		choice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (canc_choice.isChecked()) {
					UsaCreditiTask task = new UsaCreditiTask();
			        task.execute();		
				}
				dismiss();
			}
		});

		// GPS
		gps = "0,0";
		// gps stays "0,0" when no location is returned.
		Location mLoc = Utility.setupGPS(ctx, false);
		if (mLoc != null){
			String mLat = Double.toString(mLoc.getLatitude());
			String mLng = Double.toString(mLoc.getLongitude());
			gps = mLat + "," + mLng;
		}

		// Poll URL; tk is empty if no user row was found.
		String link = Constants.LINK_ResetCreditiTK + "uuid="+uuid+"&gps="+gps+"&card="+c2Id+"&c2id="+cShopid+"&tk="+tokenGenerato;

		LongPoling.CallBack lis = new LongPoling.CallBack() {
			@Override
			public void onResult(JSONObject json) {
				try {
					String res = json.getString("result");
					if (res.equals("OK")) {
						Utility.syncSuccessOperation(json, ctx);
						if (mListener!=null) mListener.finishRefresh(); 
						dismiss();
					} else if (res.equals("NEW")) {
						// GENERA NUOVO BARCODE
						String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0,13);
						String token = uuid.substring(0,2) + timeStamp + Utility.generateRandomUUID();
						int smallerDimension = Utility.getCodeDimmension(ctx);
						String format = Utility.getBarCodeFormat(Constants.CardType.QRCODE.first2Chars);
						tokenGenerato = token + idUser;   
						if (!format.equals("")) {
							QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(tokenGenerato, null,
									"TEXT_TYPE", format, smallerDimension);
							try {
								bmp = qrCodeEncoder.encodeAsBitmap();
							} catch (WriterException e1) {	
							} catch (IllegalArgumentException e1) {					
								Log.e("BARCODE", e1.getMessage());
							}
						}	
						qrimageView.setImageBitmap(bmp);
						// GPS
						Location mLoc = Utility.setupGPS(ctx, false);
						if (mLoc != null){
							String mLat = Double.toString(mLoc.getLatitude());
							String mLng = Double.toString(mLoc.getLongitude());
							gps = mLat + "," + mLng;
						}
						// long poling
						String link = Constants.LINK_ResetCreditiTK + "uuid="+uuid+"&gps="+gps+"&card="+c2Id+"&c2id="+cShopid+"&tk="+tokenGenerato;
						// The old connection is closed before the new one opens; passing this
						// reuses the same callback for later replies.
						lp.disconnect();
						lp = new LongPoling(link, this);
						lp.connect();
					} else if (res.equals("ER")) {
						// Registration redirect is posted to the UI thread before the dialog
						// closes.
						ctx.runOnUiThread(new Runnable() {
							public void run() {
								Utility.redirect2Register(ctx);
							}
						});
						dismiss();
					} else if (res.equals("STOP")) {
						// "STOP" warns the user and closes the dialog.
						Alert a = new Alert(ctx, "Attenzione!", "Apri questa finestra solo quando sei vicino alla cassa.", "OK");
						a.show();
						dismiss();
					} else if (res.equals("NO")) {
						ctx.runOnUiThread(new Runnable() {
							public void run() {		
								Alert a = new Alert(ctx, "Attenzione!", "Oggi non puoi utilizzare i tuoi crediti in questo negozio, riprova fra qualche giorno.", "OK");
								a.show();
							}
						});
						dismiss();
					}
				} catch (Exception e) {
				}
			}
		};
		lp = new LongPoling(link, lis);
		lp.connect();

		// disattiva i comandi sotto finestra
		v.setFocusableInTouchMode(true);
		v.requestFocus();

		builder.setView(v);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Ends the poll however the dialog was closed.
		if (lp!=null) lp.disconnect();
	}
	
	/**
	 * Zeroes credits locally and on the server, then tells the host to refresh.
	 */
	private class UsaCreditiTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progDialog;

		@Override
		protected Void doInBackground(Void... params) {
			// modifica db locale
			if (cardType.startsWith(Constants.CardType.CASHBACK.first2Chars)) {
				MyDb db = MyDb.getInstance(ctx);
				String cdata = "";
				// If the card has no row, cdata stays empty and the history starts fresh.
				Cursor c = db.fetchCard(c2Id);
				int dataIndex = c.getColumnIndex("carddata");
				if (c.getCount() != 0 ) {
					c.moveToFirst();
					cdata = c.getString(dataIndex);
				}
				c.close();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currentDate = sdf.format(new Date());

				// The saved amount moves into the all-time total, for example cSavedAll "12.50"
				// plus cSaved "3.25" gives "15.75", formatted in Locale.US so the decimal
				// separator is a dot.
				String cardsavedall = String.format(java.util.Locale.US, "%.2f", Double.valueOf(cSavedAll) + Double.valueOf(cSaved));
				String cardsaved = "0.00";
				// A history entry is appended as the date, the label, the used amount and a
				// trailing "[]" marker.
				String carddata = cdata + currentDate+" Utilizzo crediti " + cSaved+"[]";
				db.updateCardDataSaved(c2Id, carddata, cardsaved, cardsavedall);
			}
			// The long poll is stopped before the direct reset request is sent.
			lp.disconnect();
			// modifica server	
			try {
				// Same parameters as the poll link, but without the token.
				String LINK_ResetCrediti = Constants.LINK_ResetCrediti + "uuid="+uuid+"&gps="+gps+"&card="+c2Id+"&c2id="+cShopid;

				JSONParser jParser = new JSONParser();
				JSONObject json = jParser.getJSONFromUrl(LINK_ResetCrediti, false);
				// A null reply or an unknown result code changes nothing further; the host is
				// still refreshed in onPostExecute.
				if (json != null) {
					String res = json.getString("result");
					if (res.equals("OK")) {						
						Utility.syncSuccessOperation(json, ctx);
					} else if (res.equals("NO")) {
						ctx.runOnUiThread(new Runnable() {
							public void run() {		
								Alert a = new Alert(ctx, "Attenzione!", "Oggi non puoi utilizzare i tuoi crediti in questo negozio, riprova fra qualche giorno.", "OK");
								a.show();
							}
						});
					} else if (res.equals("ER")) {
						ctx.runOnUiThread(new Runnable() {
							public void run() {
								Utility.redirect2Register(ctx);
							}
						});
					}
				}
			} catch (JSONException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the progress dialog if it is still showing, then notifies the host whatever
			// the server replied.
			progDialog.setCancelable(false);
			if(progDialog.isShowing())
				progDialog.dismiss();
			if (mListener!=null) mListener.finishRefresh(); 
		}


		@Override
		protected void onPreExecute() {
			// The progress dialog opens before the background work; the later setCancelable(false)
			// overrides the earlier true.
			progDialog = new ProgressDialog(ctx);
			progDialog.setCancelable(true);
			progDialog.setMessage( getString(R.string.loading_data));
			progDialog.setCanceledOnTouchOutside(false);
			progDialog.setCancelable(false);
			progDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.progress));
			progDialog.show();
		}

	}
}
