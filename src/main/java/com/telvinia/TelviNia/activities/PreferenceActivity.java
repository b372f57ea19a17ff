/*
 * Collects missing contact data and advertising consents in a sliding activity. It works in two
 * modes, chosen by the MX extra. In limits mode it shows the search and card limits and also
 * requires a phone. In shop mode it subscribes the user to a shop. Intent flags say which of mail,
 * mail consent, phone and phone consent are already known, and only the unknown fields are shown
 * and sent. Text watchers turn the save button on and off. Saving validates the form, sets FINISH
 * and runs sendCmdTask, which registers the data and then adds a card or subscribes to the shop.
 */
package com.telvinia.TelviNia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.AggiungiTessera;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.IscriviNegozio;
import com.telvinia.TelviNia.utils.Utility;

import it.willycode.slidingactivities.SlidingActivity;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

//Implementata come attività slideable.
public class PreferenceActivity extends SlidingActivity {

	//Intent keys
	public static final String USER_RESEARCH_LIMIT ="userresearchlimit";
	/**
	 * Intent extra keys read in onCreate. The contact flags and the card id use literal keys
	 * instead.
	 */
	public static final String USER_CARD_LIMIT ="usercardlimit";
	public static final String SHOP_ID ="shopid";
	public static final String SHOP_NAME ="shopname";
	/**
	 * A true value selects limits mode.
	 */
	public static final String MX="mx";

	//variabili globali
	private String mResearchLimit;
	private String mCardLimit;
	private String mCardId;

	private LinearLayout mLineMail;
	private LinearLayout mLineSms;
	private RadioButton mMailCheck;
	private RadioButton mPhoneCheck;	
	private EditText mUserMail;
	private EditText mUserPhone;	
	private Button mAnnula;
	private Button mSalva;

	private TextView mlimits;

	private String mail;
	private String phone;
	private String mShopId;
	private String mShopName;
	private ProgressDialog progDialog;

	/**
	 * Each flag is true when that value or consent is already on record. Its field then stays
	 * hidden, and an empty string is sent for it.
	 */
	private boolean mMail=false;
	private boolean mPhone=false;
	private boolean mMailAdv=false;
	private boolean mPhoneAdv=false;

	private boolean MX_ORIGIN;

	private String mfrase;
	//si setta ogni volta che il campo mail/phone si modifica
	private boolean Changed=false;

	private Typeface HeldustryFTRegular;
	private Typeface HeldustryFTBlack;
	private Typeface FolksBold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference);	

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();	
		mResearchLimit = intent.getStringExtra(USER_RESEARCH_LIMIT);
		mCardLimit = intent.getStringExtra(USER_CARD_LIMIT);
		mShopId = intent.getStringExtra(SHOP_ID);
		mShopName = intent.getStringExtra(SHOP_NAME);
		// These extras use literal key strings, so callers must use the same spelling.
		mMail= intent.getBooleanExtra("usermail", false);
		mMailAdv= intent.getBooleanExtra("usermailadv", false);
		mPhone= intent.getBooleanExtra("userphone", false);
		mPhoneAdv= intent.getBooleanExtra("userphoneadv", false);
		mCardId= intent.getStringExtra("cardID");

		MX_ORIGIN= intent.getBooleanExtra(MX, false);
		// With limits 5 and 3 the text reads "- 5 ricerche al giorno" and "- aggiungere 3 carte al
		// tuo portafoglio".
		if (MX_ORIGIN){
			mfrase="Con questa versione puoi fare:";
			mfrase+="\n"+"- "+mResearchLimit+" ricerche al giorno";
			mfrase+="\n"+"- aggiungere "+mCardLimit+" carte al tuo portafoglio";
			mfrase+="\n"+"Aumenta i tuoi limiti...";
		}else{
			mfrase="Per ricevere offerte da questo negozio devi inserire i tuoi dati di contatto";
		}
		// The typefaces must load before initializeLayout, which applies FolksBold.
		HeldustryFTRegular = Typeface.createFromAsset(getAssets(),"HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(getAssets(),"HeldustryFTBlack.ttf");
		FolksBold = Typeface.createFromAsset(getAssets(), "Folks-Bold.ttf");

		// This order is needed because setupListeners uses the views that initializeLayout looks
		// up.
		initializeLayout();
		setupListeners();
	}

	/**
	 * All four contact fields start invisible, and setupListeners shows only the unknown ones. The
	 * button labels change for shop mode.
	 */
	private void initializeLayout() {

		mlimits= (TextView) findViewById(R.id.limits);
		mUserMail= (EditText) findViewById(R.id.user_mail);
		mUserMail.setVisibility(View.INVISIBLE);
		mUserPhone= (EditText) findViewById(R.id.user_phone);
		mUserPhone.setVisibility(View.INVISIBLE);
		mLineMail= (LinearLayout) findViewById(R.id.line_mail);
		mLineMail.setVisibility(View.INVISIBLE);
		mLineSms= (LinearLayout)findViewById(R.id.line_sms);
		mLineSms.setVisibility(View.INVISIBLE);
		mMailCheck= (RadioButton) findViewById(R.id.radio_mail_btn);
		mPhoneCheck= (RadioButton) findViewById(R.id.radio_phone_btn);
		mAnnula= (Button) findViewById(R.id.annula);
		if (!MX_ORIGIN){
			mAnnula.setText("No, grazie");
		}
		mSalva= (Button) findViewById(R.id.salva);
		if (!MX_ORIGIN){
			mSalva.setText("Iscrivimi");
		}
        TextView title = (TextView)findViewById(R.id.title);
        title.setTypeface(FolksBold);
        
		mAnnula.setTypeface(FolksBold);
		mSalva.setTypeface(FolksBold);
	}

	private void setupListeners() {

		mlimits.setText(mfrase);

		if (!mMail){
			mUserMail.setVisibility(View.VISIBLE);
		}

		mUserMail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The mail field controls the save button in both modes. Empty or invalid input
				// disables it, and a valid address enables it.
				if (s.length() == 0) {
					mUserMail.setError(null);
					mUserMail.requestFocus();
					deactivateSalva();
				}else if (!isValidEmail(s)){
					mUserMail.setError("E-mail errato !");
					mUserMail.requestFocus();
					deactivateSalva();				
				}else {
					mUserMail.setError(null);
					Changed=true;
					activateSalva();
				}
			}
		});	

		if (!mMailAdv){
			mLineMail.setVisibility(View.VISIBLE);
		}

		if (!mPhone){
			mUserPhone.setVisibility(View.VISIBLE);
		}

		mUserPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The phone field changes the save button only in limits mode. An empty phone
				// clears the error and leaves the button as it was.
				if (s.length() == 0) {
					mUserPhone.setError(null);
					mUserPhone.requestFocus();
				}else if (!isValidPhoneNumber(s)){
					mUserPhone.setError("Numero errato !");
					mUserPhone.requestFocus();
					if (MX_ORIGIN){
						deactivateSalva();
					}
				}else {
					mUserPhone.setError(null);
					Changed=true;
					if (MX_ORIGIN){
						activateSalva();
					}
				}
			}
		});	

		if (!mPhoneAdv){
			mLineSms.setVisibility(View.VISIBLE);
		}

		// Sends a usage event without waiting for the reply, then closes. A card limit of 3 gives
		// event=PortLimit_3, and shop mode names the shop id instead.
		mAnnula.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url;
				if (MX_ORIGIN){
					url=Constants.LINK_UsoApp+"&so=android&event=PortLimit_"+mCardLimit;	
				}else{
					url=Constants.LINK_UsoApp+"&so=android&event=C2newsAbort_"+mShopId;
				}
				new AsyncHttpRequest().execute(url);	
				finish();
			}
		});

		// Save starts disabled and is enabled at once when the mail is already known. Cancel is
		// always enabled. isValidForm still checks the phone at click time.
		deactivateSalva();
		mAnnula.setBackgroundResource(R.drawable.reg_iscriviti_off);
		mAnnula.setEnabled(true);
		if (mMail){
			activateSalva();
		}

		mSalva.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isValidForm()){
					saveTask();
				}
			}
		});

	}

	private void deactivateSalva(){
		mSalva.setBackgroundResource(R.drawable.reg_iscriviti_off);
		mSalva.setEnabled(false);
	}

	public void activateSalva(){
		mSalva.setBackgroundResource(R.drawable.reg_iscriviti);
		mSalva.setEnabled(true);
	}

	/**
	 * A null value is invalid. Otherwise the whole text must match the platform email pattern.
	 */
	public final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Null or empty text is invalid. Otherwise the whole text must match the platform phone
	 * pattern.
	 */
	public final static boolean isValidPhoneNumber(CharSequence target) {
		if (target == null || TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.PHONE.matcher(target).matches();
		}
	}

	public void hideKeyboard() {   
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		View v = getCurrentFocus();       
		if (v!=null) inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Pressing back cancels the task through the progress dialog's cancel listener. The reply
	 * decides between adding a card, subscribing or showing an error.
	 */
	private class sendCmdTask extends AsyncTask<String, String, String> {

		private ProgressDialog progDialog;

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(PreferenceActivity.this);
			progDialog.setCancelable(true);
			progDialog.setMessage(getString(R.string.loading_data));
			progDialog.setCanceledOnTouchOutside(false);
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {              
				public void onCancel(DialogInterface dialog) {                      
					sendCmdTask.this.cancel(true);                  
				}              
			});
			progDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String res=null;
			// Without a connection the result stays null, and onPostExecute only dismisses the
			// dialog.
			if (!Utility.isInternetOn(PreferenceActivity.this)) {
				Utility.controllaConnessioneDialog(PreferenceActivity.this);
			}else{
				try {
					res=SaveOrUpdatePreference();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			progDialog.setCancelable(false);
			// nessun risultato: connessione assente o richiesta fallita
			if (result == null){
				if(progDialog.isShowing()) progDialog.dismiss();
				return;
			}
			if (result.equals("success")){
				// In limits mode the card is added next. In shop mode the listener closes with
				// RESULT_OK or RESULT_CANCELED, and on ER it closes without setting a result.
				if (MX_ORIGIN){
					new AggiungiTessera(PreferenceActivity.this, mCardId).execute();
					if (FINISH){
						finish();
					}
				}else{
					IscriviNegozio.finishListener mlis=new IscriviNegozio.finishListener() {
						@Override
						public void finishOK() {
							setResult(RESULT_OK);
							finish();
						}
						@Override
						public void finishER(JSONObject json) throws JSONException {
							finish();
						}
						@Override
						public void finishNO() {
							setResult(RESULT_CANCELED);
							finish();
						}
					};
					new IscriviNegozio(PreferenceActivity.this, mShopId, mShopName, true, mlis).execute();
				}
			}else{
				// When manageResult returns false, the mail field is marked wrong and selected.
				// FINISH is cleared so the user can correct it.
				boolean res=Utility.manageResult(PreferenceActivity.this, result);
				if (!res){
					mUserMail.setError("Indirizzo mail non corretto.");
					mUserMail.requestFocus();
					mUserMail.selectAll();
					FINISH=false;
				}
				if (FINISH){
					finish();
				}
			}
			if(progDialog.isShowing()) progDialog.dismiss();
		}
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Every check runs instead of stopping at the first failure, so each bad field gets its error
	 * and the last requestFocus wins. In shop mode with an empty visible mail and an unchecked
	 * consent, both get errors and the result is false. Phone checks apply only in limits mode.
	 */
	private boolean isValidForm() {
		boolean error=false;
		mail= mUserMail.getText().toString();
		phone= mUserPhone.getText().toString();
		if (mail.equals("") && mUserMail.getVisibility()==View.VISIBLE){
			error=true;
			mUserMail.setError("Devi compilare la tua email");
			mUserMail.requestFocus();
		}
		if (mLineMail.getVisibility()==View.VISIBLE&& !mMailCheck.isChecked()){
			error=true;
			mMailCheck.setError("Devi compilare la tua email");
			mMailCheck.requestFocus();
		}
		if (MX_ORIGIN){
			if (phone.equals("") && mUserPhone.getVisibility()==View.VISIBLE ) {
				error=true;
				mUserPhone.setError("Devi compilare il tuo numero di telefono");
				mUserPhone.requestFocus();
			}
			if (mLineSms.getVisibility()==View.VISIBLE&& !mPhoneCheck.isChecked()) {
				error=true;
				mPhoneCheck.setError("Devi compilare il tuo numero di telefono");
				mPhoneCheck.requestFocus();
			}
		}
		return !error;
	}

	/**
	 * Known values are sent as empty strings, and consents as "true", "false" or empty. With only
	 * the phone and its consent unknown, phone "333" and the box checked, the query ends
	 * "mail=&mailadv=&cell=333&celladv=true". Uri.encode escapes characters such as "+" and "@".
	 */
	protected String SaveOrUpdatePreference() throws InterruptedException, ExecutionException {

		hideKeyboard();

		//carica uuid dal database
		String uuid = Utility.LoadUIIDFromDb(this);

		String mail="";
		String mailadv="";
		if (!mMail){
			mail= mUserMail.getText().toString();	
		}
		if (!mMailAdv){
			mailadv=Boolean.toString(mMailCheck.isChecked())	;
		}
		String phone="";
		String phoneadv="";
		if (!mPhone){
			phone=mUserPhone.getText().toString();			
		}
		if (!mPhoneAdv){
			phoneadv=Boolean.toString(mPhoneCheck.isChecked());
		}

		String link=Constants.LINK_RegistrazioneBis+"uuid="+ uuid+ "&mail="+Uri.encode(mail)+"&mailadv="+mailadv+"&cell="+Uri.encode(phone)+"&celladv="+phoneadv;

		String res= Utility.performAdvRegistration(PreferenceActivity.this,link);

		return res;
	}

	/**
	 * Set to true before each save, cleared when the server rejects the data, and read in
	 * onPostExecute to decide whether to close.
	 */
	private boolean FINISH;
	private void saveTask() {
		// Checks the form again, because saveTask may be called from places other than the save
		// button.
		if (isValidForm()){
			FINISH=true;
			new sendCmdTask().execute();
		}
	}

}
