/*
 * Drives the screen that adds a new card to the wallet or edits a saved one. The screen covers the
 * name (with server autocomplete), a barcode or plain card number, an expiry date, a note, and
 * front and back photos. onCreate reads the "new" and "c2id" extras. It then either reads a local
 * card or asks CardDetailLoader for server details, which arrive in mlistener, and fills and
 * enables the fields. Text watchers keep the barcode and card-number fields mutually exclusive and
 * raise Changed. On save, isValidForm copies the field text into the m*Value fields, and
 * SaveEditTask runs SaveOrUpdateCard off the UI thread: sync, database write, images and note,
 * second sync, then broadcasts. Picked photos return through onActivityResult and GetPicTask, and
 * remote images arrive through RemoteImageCache listeners that broadcast to MyReceiver, which
 * redraws the image slots.
 */
package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.adapters.CardAutoCompleteAdapter;
import com.telvinia.TelviNia.adapters.EmptyStampAdapter;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.ui.DelayAutoCompleteTextView;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.CardDetailLoader;
import com.telvinia.TelviNia.utils.CardsProtocol;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.DropboxCloudManager;
import com.telvinia.TelviNia.utils.JSONParser;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;
import com.telvinia.TelviNia.utils.idm.ImageCacheListener;
import com.telvinia.TelviNia.utils.idm.ImageInfo;
import com.telvinia.TelviNia.utils.idm.RemoteImageCache;

import it.willycode.slidingactivities.SlidingActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class CardEditActivity extends SlidingActivity {

	private static final String TAG = CardEditActivity.class.getSimpleName();

	// edit card status
	private static boolean NEW = false;
	/**
	 * Becomes true only when mlistener receives server details; in new mode it sends the save
	 * through performAddCard and saveUserCardFromServer instead of generating a local "A<n>" id.
	 */
	private boolean ON_SERVER = false;
	/**
	 * Raised by every text watcher, the date picker, the date clear button, photo picks and valid
	 * scans; saveTask just closes the screen while it is false. The setText calls in onCreate also
	 * fire the watchers, so a prefilled field sets it too.
	 */
	private boolean Changed = false;
	/**
	 * This flag and RetroChanged mark that a new photo was picked for that side, so
	 * SaveOrUpdateCard saves and uploads it even in edit mode.
	 */
	private boolean FronteChanged=false;
	private boolean RetroChanged=false; 
	/**
	 * Read by SaveEditTask.onPostExecute to decide whether to close the screen; saveTask sets it
	 * and manageSincroResult clears it so sync error dialogs stay on screen.
	 */
	private boolean FINISH;
	/**
	 * Set by performAddCard when the server answers "MX"; SaveOrUpdateCard then keeps saving
	 * locally even though the add call returned false.
	 */
	private boolean MX = false;

	// card detail fields
	private EditText mCardNumber;
	private TextView mCardNumberLabel;
	private EditText mCardDeadLine;
	private TextView mCardDeadLineLabel;
	private EditText mCardNote;
	private TextView mCardNoteLabel;

	// button
	private Button mAddCard;
	private ImageView mBarcodeButton;
	private ImageButton mLeftMenuButton;
	private ImageView mAddCardNameButton;
	private ImageView mCancDateButton;

	// for photo activity
	protected static final int REQUEST_PICK_PHOTO_FRONT = 0;
	/**
	 * The front, retro and REQUEST_SCAN codes (0, 1, 2) must stay distinct because
	 * onActivityResult dispatches on them.
	 */
	protected static final int REQUEST_PICK_PHOTO_RETRO = 1;

	private ProgressBar mProgressBar;
	private ScrollView mScrollView;

	//Fonts
	private Typeface HeldustryFTRegular;
	private Typeface HeldustryFTBlack;
	private Typeface FolksBold;

	// DropDown TextView (card name)
	private DelayAutoCompleteTextView mCardName;
	private TextView mCardNameLabel;
	private TextView mBarcodeLabel;

	// Thread
	private ProgressDialog progDialog;

	//Photo
	private ImageView mFotoFronte;
	private ImageView mFotoRetro;
	

	//Photo Stamp
	private GridView mFotoStamp;
	private RelativeLayout mRetroPhotoLine;	
	private TextView frontPhotoLabel;
	private TextView retroPhotoLabel;
	private ImageView editFrontPhoto;
	private ImageView editRetroPhoto;
	/**
	 * False for locked cards; passed to initFotoFront/initFotoRetro to pick the grey placeholder
	 * and used to decide whether edit icons appear.
	 */
	private boolean fronteEnabled;
	private boolean retroEnabled;
	private ImageView frontPhotoinfo;
	private ImageView retrofrontPhotoinfo;
	private ImageView note_info;

	//Date
	private Calendar myCalendar;	

	// card number format
	private String cardType;
	/**
	 * Card id from the "c2id" extra: passed to the photo picker, and in new mode parsed as an
	 * integer server id for CardDetailLoader.
	 */
	private String id;
	/**
	 * Exactly one of hasPickedFronte and hasPickedRetro is true before each GetPicTask run;
	 * onPostExecute reads them to choose the slot for the decoded image.
	 */
	private boolean hasPickedFronte ;
	private boolean hasPickedRetro;
	private Alert progress;
	private EditText mBarcode;
	/**
	 * Title of the extra entry that mAddCardName appends to the full list; onItemClick compares
	 * against it to switch to free typing.
	 */
	private final String OTHER_CARD="Altra Tessera";
	/**
	 * Whether an expiry is set: createExpireDate formats myCalendar only when true, otherwise it
	 * stores "nessuna".
	 */
	private boolean DATA_SCADENZA=false;
	/**
	 * Bitmaps that SaveOrUpdateCard writes to storage; filled from the image cache in
	 * setupImages/loadImages or from a picked photo in GetPicTask.
	 */
	private Bitmap mFotoFronteBmp;
	private Bitmap mFotoRetroBmp;

	/**
	 * Last performSyncro result, kept as a field so the UI-thread runnable in manageSincroResult
	 * can read it.
	 */
	private Object result;

	/**
	 * Snapshots taken by isValidForm on the UI thread; SaveOrUpdateCard reads these on the
	 * background thread instead of reading the views.
	 */
	private String mCardNameValue;
	private String mCardNumberValue;
	private String mBarcodeValue;
	private String mCardDeadLineValue;
	private String mCardNoteValue;

	/**
	 * Local card in edit mode, server card after mlistener, or a blank CardItem after tw2 resets
	 * the form; null in new mode until a server card loads.
	 */
	private CardItem mActualCard;

	private MyDb db;

	// adapter per autocompletetextview
	private CardAutoCompleteAdapter adapter;

	// place holders
	private static final String FOTO_FRONT = "foto_front";
	private static final String FOTO_RETRO = "foto_retro";
	private static final String TAG_FOTO="foto_type";

	// actual barcode format
	private String barCodeFormat;

	//lunghezza precedente della stringa scritta nella card.
	private int lastLenght=0;
	private String error;
	private String errorNoCardName="Scrivere il nome della tessera";

	protected static final int REQUEST_SCAN = 2;

	private MyReceiver receiver;

	/**
	 * Raised when an image or note was stored or the second sync succeeded; SaveOrUpdateCard then
	 * sends the synchroBroadCastFilter broadcast at its end.
	 */
	private boolean sendBroadcast=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_edit);
		error=errorNoCardName;
		fronteEnabled=true;
		retroEnabled=true;
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Default format until a stored, scanned or passed-in format replaces it.
		barCodeFormat=BarcodeFormat.CODE_128.name();
		db = MyDb.getInstance(this);
		myCalendar= Calendar.getInstance();
		HeldustryFTRegular=Typeface.createFromAsset(getAssets(), "HeldustryFTRegular.ttf"); 
		HeldustryFTBlack=Typeface.createFromAsset(getAssets(), "HeldustryFTBlack.ttf");
		FolksBold=Typeface.createFromAsset(getAssets(), "Folks-Bold.ttf");		
		// A missing "new" extra means a new card.
		NEW = getIntent().getBooleanExtra("new", true);
		id=getIntent().getStringExtra("c2id");

		// Edit mode with an id reads the card from the local database right away. New mode with an
		// id starts an asynchronous server load that fills the form later in mlistener. New mode
		// without an id leaves a blank form.
		if (!(id == null) && !NEW) {
			mActualCard = Utility.getCardFromDb(this, id);
		} else if (!(id == null) && NEW) {
			new CardDetailLoader(this, Integer.valueOf(id), mlistener).start(true);	
		}
		// initializeLayout reads mActualCard in edit mode, so the database read above must come
		// first; setupListeners runs after it so its watchers don't fire for the title set there.
		initializeLayout();
		setupListeners();

		// The edit branch relies on mActualCard having been found above.
		if (!NEW) {

			String descr=Utility.LoadDescrFromSD(this, mActualCard.getId());
			if(descr!=null)
				mCardNote.setText(descr);

			// card number & barcode
			String cNumber=mActualCard.getNumber();
			if(cNumber!=null && !cNumber.equals(""))
			{
				// The first two characters of the stored number pick the card kind. For example, a
				// non-cashback barcode value of length 10 yields the number from characters 2 to 9
				// and its own two-char prefix as the format key.
				cardType=cNumber.substring(0, 2);
				//check if there is a card number
				if(cardType.equals(Constants.CardType.RaccoltaBollini.first2Chars)==true)
					DeactivateBoth();
				else if(cardType.equals(Constants.CardType.CardNumberYesNo.first2Chars)==true)
				{
					// Plain card numbers are stored as the two-char prefix followed by the number.
					String number=cNumber.substring(2, cNumber.length());		
					if(!number.equals(""))
						mCardNumber.setText(number);
				}
				else 
				{
					String number;
					// Cashback cards have a four-char header: cashback prefix then barcode-format
					// prefix. For a value of length 12, chars 2–3 are the format and chars 4–11
					// the barcode.
					if(cardType.equals(Constants.CardType.CASHBACK.first2Chars)==true || cardType.equals(Constants.CardType.CASHBACK1.first2Chars)==true)
					{	
						number=cNumber.substring(4, cNumber.length());
						barCodeFormat=cNumber.substring(2, 4);
					}
					else 
					{
						number=cNumber.substring(2, cNumber.length());
						barCodeFormat=cNumber.substring(0, 2);	
					}
					// Saved and restored around setText because the barcode watcher fires on
					// setText and resets barCodeFormat to CODE_128.
					String format=barCodeFormat;
					if(!number.equals(""))
						mBarcode.setText(number);
					barCodeFormat=format;
				}
			}

			// expire date
			String date =mActualCard.getExpire();
			// The expiry is stored as "yyyy-MM-dd", and the literal "null" or an empty string
			// means none. myCalendar is seeded so the picker opens on the stored date; if parsing
			// fails, the picker keeps today.
			if(date!=null && !(date.equalsIgnoreCase("null")) && !(date.equalsIgnoreCase("")))
			{
				DATA_SCADENZA=true;	
				mCardDeadLine.setText(Utility.getFormatedDate(date,this));

				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
				try {
					myCalendar.setTime(df.parse(date));
				} catch (ParseException e1) {
				}
			}

			// card title
			if(mActualCard.getId().substring(0,1).equals("A")==true){
				mAddCardNameButton.setImageResource(R.drawable.agg_card_off);
				mAddCardNameButton.setOnClickListener(null);
			}

			// Server cards keep their name fixed; the server lock flag "true" greys out number,
			// barcode, photos and expiry, otherwise they are enabled.
			if(mActualCard.getId().substring(0,1).equals("A")==false) {
				DeactivatecardName();
				if(mActualCard.getCardlock().equals("true"))
				{
					fronteEnabled=false;
					retroEnabled=false;
					DeactivateBoth();
					DeactivateDeadLine();
				}
				else{
					fronteEnabled=true;
					retroEnabled=true;
					ActivateBoth();
					ActivateDeadLine();
				}
			}
		} else {
			// A new card can arrive with a barcode already scanned. The format extra is assigned
			// after setText so the watcher's CODE_128 reset doesn't override it, and
			// ActivateBarcode greys out the card-number field.
			String barcode=getIntent().getStringExtra("bar_code");
			if(barcode!=null) 
			{	
				mBarcode.setText(barcode);
				barCodeFormat=getIntent().getStringExtra("format");
				ActivateBarcode();
			}
		}

		// In new mode mActualCard is still null here, so server images are drawn later through
		// loadImages broadcasts and MyReceiver.
		if(mActualCard!=null)
		{
			RemoteImageCache idm=RemoteImageCache.getIdm(this);
			setupImages(mActualCard.getId(),mActualCard.getmaxstamp(), idm);
		}

		// register broadcast receiver
		IntentFilter filter=new IntentFilter(Constants.idmBroadCastFilter);
		IntentFilter filter2=new IntentFilter("new.card.added.by.link");
		receiver=new MyReceiver();
		registerReceiver(receiver, filter);
		registerReceiver(receiver, filter2);

		//delete all cached images
		RemoteImageCache ric=RemoteImageCache.getCacheIdm(this);
		ric.deleteAll();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(receiver);
		Utility.showNotification();
	}

	private void initializeLayout() {
		mLeftMenuButton = (ImageButton) findViewById(R.id.left_menu);
		mCardName=(DelayAutoCompleteTextView) findViewById(R.id.cardName);


		// Autocomplete exists only in new mode: suggestions start after 4 typed characters, with a
		// loading indicator while the delayed query runs.
		if(NEW)
		{
			mCardName.setThreshold(4);
			adapter = new CardAutoCompleteAdapter(this);
			mCardName.setAdapter(adapter);
			mCardName.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
		}

		mCardNameLabel=(TextView) findViewById(R.id.cardNameLabel);	


		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mScrollView = (ScrollView) findViewById(R.id.scrollview);


		mCardNameLabel.setTypeface(HeldustryFTRegular);

		//identify fronte and retro

		mFotoFronte = (ImageView) findViewById(R.id.frontPhoto);
		mFotoStamp=(GridView) findViewById(R.id.gridView1);
		mRetroPhotoLine=(RelativeLayout) findViewById(R.id.retroPhotoLine);
		mFotoRetro = (ImageView) findViewById(R.id.retroPhoto);

		frontPhotoinfo=(ImageView) findViewById(R.id.frontPhotoinfo);
		retrofrontPhotoinfo=(ImageView) findViewById(R.id.retrofrontPhotoinfo);
		note_info=(ImageView) findViewById(R.id.note_info);

		editFrontPhoto=(ImageView) findViewById(R.id.edit_front_foto);
		editRetroPhoto=(ImageView) findViewById(R.id.edit_retro_foto);
		mBarcodeLabel=(TextView) findViewById(R.id.barcodeLabel);	

		mBarcodeLabel.setTypeface(HeldustryFTRegular);
		frontPhotoLabel=(TextView)findViewById(R.id.frontPhotoLabel);
		frontPhotoLabel.setTypeface(HeldustryFTRegular);
		retroPhotoLabel=(TextView)findViewById(R.id.retroPhotoLabel);
		retroPhotoLabel.setTypeface(HeldustryFTRegular);

		mBarcode = (EditText) findViewById(R.id.barcodeValue);
		mBarcodeButton = (ImageView) findViewById(R.id.barcodeScan);
		mAddCardNameButton = (ImageView) findViewById(R.id.addCardName);
		mCancDateButton = (ImageView) findViewById(R.id.deadLineCanc);

		mCardNumberLabel = (TextView) findViewById(R.id.cardNumberLabel);
		mCardNumberLabel.setTypeface(HeldustryFTRegular);
		mCardNumber = (EditText) findViewById(R.id.cardNumber);	

		mCardDeadLine = (EditText) findViewById(R.id.deadline);
		mCardDeadLineLabel = (TextView) findViewById(R.id.deadlineLabel);
		mCardDeadLineLabel.setTypeface(HeldustryFTRegular);

		mCardNote = (EditText) findViewById(R.id.note);
		mCardNoteLabel=(TextView) findViewById(R.id.noteLabel);
		mCardNoteLabel.setTypeface(HeldustryFTRegular);

		mAddCard = (Button) findViewById(R.id.addToWallet);

		TextView title=(TextView) findViewById(R.id.title);
		title.setTypeface(FolksBold);
		mAddCard.setTypeface(FolksBold);
		mAddCardNameButton.setImageResource(R.drawable.agg_card);

		// Edit mode needs mActualCard. lastLenght starts at the title length, so tw2 treats later
		// typing as growth or shrinking relative to it.
		if (!NEW) {
			title.setText("modifica tessera");
			mAddCard.setText("Aggiorna tessera");
			mCardName.setAdapter(null);
			mCardName.setText(mActualCard.getTitle());
			mAddCard.setBackgroundResource(R.drawable.reg_iscriviti);
			mAddCard.setEnabled(true);
			lastLenght=mActualCard.getTitle().length();

		} else {
			// The greyed background shows the name is missing, but the button stays enabled;
			// isValidForm reports the empty name on tap.
			mAddCard.setBackgroundResource(R.drawable.reg_iscriviti_off);
			error=errorNoCardName;
			mAddCard.setEnabled(true);

			initFotoFront(fronteEnabled);
			initFotoRetro(retroEnabled);

		}

	}

	private void setupListeners() {

		mLeftMenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}

		});

		mCancDateButton.setOnClickListener(mCancDate);
		editFrontPhoto.setOnClickListener(mFronteClick);
		editRetroPhoto.setOnClickListener(mRetroClick);

		//Listener for date
		final OnDateSetListener date=new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				myCalendar.set(Calendar.YEAR, year);
				myCalendar.set(Calendar.MONTH,monthOfYear);
				myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateLabel();
				Changed=true;
			}
		};

		mCardDeadLine.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Marks an expiry as set as soon as the picker opens, before a date is chosen.
				DATA_SCADENZA=true;
				new DatePickerDialog(CardEditActivity.this, date, myCalendar.get(Calendar.YEAR)
						,myCalendar.get(Calendar.MONTH)
						,myCalendar.get(Calendar.DAY_OF_MONTH)).show();

			}


		});

		TextWatcher textwatcher=new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			// Each barcode edit resets the format to CODE_128, so only formats assigned after
			// setText survive. An empty field re-enables both inputs; any text greys out the
			// card-number field.
			public void afterTextChanged(Editable arg0) {
				Changed=true;
				barCodeFormat=BarcodeFormat.CODE_128.name();
				mBarcode.setError(null);

				if(arg0.length()==0)
					ActivateBoth();
				else
					ActivateBarcode();			
			}
		};
		mBarcode.addTextChangedListener(textwatcher);

		TextWatcher tw1= new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			// Mirror of the barcode watcher: typing a card number greys out the barcode field and
			// disables the scan button.
			public void afterTextChanged(Editable arg0) {
				Changed=true;
				mCardNumber.setError(null);

				if(arg0.length()==0)
					ActivateBoth();
				else
					ActivateCardNumber();

			}
		};
		mCardNumber.addTextChangedListener(tw1);


		TextWatcher tw3 = new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			// Notes only raise Changed; they are saved to storage, not to the database.
			public void afterTextChanged(Editable arg0) {
				Changed=true;
				mCardNote.setError(null);
			}
		};
		mCardNote.addTextChangedListener(tw3);

		mBarcodeButton.setOnClickListener(mScan);
		mAddCardNameButton.setOnClickListener(mAddCardName);
		frontPhotoinfo.setOnClickListener(mInfoDialog);
		retrofrontPhotoinfo.setOnClickListener(mInfoDialog);
		note_info.setOnClickListener(mInfoDialog);
		mFotoFronte.setOnClickListener(mFronteClick);
		mFotoRetro.setOnClickListener(mRetroClick);


		TextWatcher tw2 = new TextWatcher() {

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Empty name: placeholders are restored and threshold 100 suppresses suggestions.
				// With lastLenght 5, typing a sixth character gives length 6 > 5, so lastLenght
				// becomes 6 and threshold 4. Deleting one gives 4 < 5, so lastLenght becomes 4 and
				// threshold 1000 hides the dropdown.
				if(arg0.length()==0)
				{	
					initFotoFront(fronteEnabled);
					initFotoRetro(retroEnabled);
					mCardName.setThreshold(100);
				}
				else if( arg0.length()>lastLenght)
				{	
					lastLenght++;
					mCardName.setThreshold(4);
				}
				else
				{
					lastLenght--;
					mCardName.setThreshold(1000);

					// Shortening the name of a server card in new mode discards that card: blank
					// CardItem, placeholders, cleared barcode, number and expiry. ON_SERVER is not
					// reset here.
					if(mActualCard!=null && mActualCard.getId()!=null && NEW==true && ON_SERVER) {
						mActualCard=new CardItem();
						initFotoFront(fronteEnabled);
						initFotoRetro(retroEnabled);
						ActivateBoth();
						mBarcode.setText("");
						mCardNumber.setText("");
						ActivateDeadLine();
						mCardDeadLine.setText("");
						DATA_SCADENZA=false;
					}
				}
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			// Enables the button look once the name has text; the error field keeps the
			// missing-name message while the name is empty.
			public void afterTextChanged(Editable arg0) {
				mCardName.setError(null);
				Changed=true;
				if(arg0.length()==0)
				{
					mAddCard.setBackgroundDrawable(getResources().getDrawable(R.drawable.reg_iscriviti_off));
					error=errorNoCardName;
				} else {

					error=null;
					mAddCard.setBackgroundDrawable( getResources().getDrawable(R.drawable.reg_iscriviti) ); 
					mAddCard.setEnabled(true);
				}
			}
		};
		mCardName.addTextChangedListener(tw2);

		mCardName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The adapter is detached before setText so the programmatic text doesn't trigger
				// a new filter or dropdown.
				mCardName.setAdapter(null);
				if(adapter.getItem(position).getTitle().equals(OTHER_CARD)) {
					mCardName.setText("");
					mCardName.requestFocus();

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(mCardName.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

				} else {
					mCardName.setText(adapter.getItem(position).getTitle());
					//sostituisco la lunghezza del testo prefabbricato al fine di migliorare la ricerca.
					lastLenght=adapter.getItem(position).getTitle().length();
					mCardName.setThreshold(4);
					mCardName.setAutoCompleteDelay(2000);

					// The extra entry has an empty id but is handled in the other branch, so this
					// parse only sees list ids; the loaded details arrive in mlistener.
					int cardId = Integer.valueOf(adapter.getItem(position).getId());
					new CardDetailLoader(CardEditActivity.this, cardId, mlistener).start(true);

					adapter = new CardAutoCompleteAdapter(CardEditActivity.this);
					mCardName.setAdapter(adapter);
					hideKeyboard();
				}
			}
		});
		mCardName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The search key runs a query for the trimmed name in new mode only; returning
				// true consumes the action in both modes.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(NEW)
					{
						// The network call runs on a worker thread, and the adapter is swapped on
						// the UI thread as widgets require.
						Thread trd=new Thread(new Runnable() {
							public void run() {

								CardsProtocol protocol = new CardsProtocol(CardEditActivity.this, 20);
								final List<CardItem> results = protocol.findCards(mCardName.getText().toString().trim());

								CardEditActivity.this.runOnUiThread(new Runnable() {

									public void run() {
										
										adapter=null;
										adapter = new CardAutoCompleteAdapter(CardEditActivity.this,results);
										mCardName.setAdapter(adapter);
										mCardName.showDropDown();
									}
								});
							}
						});
						trd.start();
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Saves only for the add button; isValidForm must run first because it fills the m*Value
	 * fields that the save reads.
	 */
	public void addcardclick(View view) {
		if (view.getId() == R.id.addToWallet) {
			if (isValidForm()){
				saveTask();
			}
		}
	}
	
	public void hideKeyboard() {   
	    InputMethodManager inputManager = (InputMethodManager)  
	                                        getSystemService(Context.INPUT_METHOD_SERVICE);
	    
	    // check if no view has focus:
	    View v = this.getCurrentFocus();
	    // With no focused view there is no window token to hide the keyboard from.
	    if (v == null)       
	        return;

	    inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Opens the photo picker for the back; the result arrives in onActivityResult as "raw_bytes"
	 * under REQUEST_PICK_PHOTO_RETRO.
	 */
	public OnClickListener mRetroClick = new OnClickListener() {
		public void onClick(View v){
			Intent i = new Intent(CardEditActivity.this, CardPhotoPickActivityV2.class);
			i.putExtra("retro", true);
			i.putExtra("id", id);
			startActivityForResult(i, REQUEST_PICK_PHOTO_RETRO);
		}
	};

	/**
	 * Front counterpart of mRetroClick, using the "fronte" flag and REQUEST_PICK_PHOTO_FRONT.
	 */
	public OnClickListener mFronteClick = new OnClickListener() {
		public void onClick(View v){
			Intent i = new Intent(CardEditActivity.this, CardPhotoPickActivityV2.class);
			i.putExtra("fronte", true);
			i.putExtra("id", id);
			startActivityForResult(i, REQUEST_PICK_PHOTO_FRONT);				

		}
	};

	/**
	 * Avvia la scansione del barcode, se il dispositivo ha una fotocamera
	 */
	public OnClickListener mScan = new OnClickListener() {
		public void onClick(View v) {
			// Clears focus from the name so its dropdown and keyboard don't cover the scanner.
			mCardName.clearFocus();
			boolean isCameraAvailable=getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			if (isCameraAvailable){
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "SCAN_MODE");
				try {
					// Uses the ZXing scanner intent; if no installed app handles it, the same
					// warning as for a missing camera is shown.
					startActivityForResult(intent, REQUEST_SCAN);
				} catch (ActivityNotFoundException e) {
					Alert a=new Alert(CardEditActivity.this,"Attenzione","Non puoi usare questa funzione su questo dispositivo.","OK");
					a.show();
				}
			} else {
				String title="Attenzione";
				String msg="Non puoi usare questa funzione su questo dispositivo.";
				Alert a=new Alert(CardEditActivity.this,title,msg,"OK");
				a.show();

			}
		}		
	};

	// Listener for AutoCompleteTextView
	public OnClickListener mAddCardName = new OnClickListener() {
		public void onClick(View v) {
			hideKeyboard();
			// The button spins until the worker thread posts the list, and the UI-thread runnable
			// stops it.
			final Animation rotation = AnimationUtils.loadAnimation(CardEditActivity.this, R.anim.rotate);
			rotation.setRepeatCount(Animation.INFINITE);		
			mAddCardNameButton.startAnimation(rotation);

			Thread trd=new Thread(new Runnable() {
				public void run() {

					CardsProtocol protocol = new CardsProtocol(CardEditActivity.this, 100);
					// An empty query asks for the full list; the extra OTHER_CARD entry goes last
					// so it appears at the bottom of the dropdown.
					final List<CardItem> results = protocol.findCards("");
					CardItem item = new CardItem();
					item.setId("");
					item.setTitle(OTHER_CARD);
					item.setSubtitle("");
					results.add(item);	

					CardEditActivity.this.runOnUiThread(new Runnable() {

						public void run() {
							adapter=null;
							adapter = new CardAutoCompleteAdapter(CardEditActivity.this, results);
							mCardName.setAdapter(adapter);
							mCardName.showDropDown();
							mAddCardNameButton.clearAnimation();
						}
					});

				}
			} );
			trd.start();

		}		
	};	


	// privacy info dialog
	public OnClickListener mInfoDialog= new OnClickListener() {
		public void onClick(View v) {

			// The same privacy dialog serves both photo info icons and the note info icon.
			String title="Tranquillo";
			String message="Vogliamo che i tuoi dati siano solo tuoi, se fotografi le tue tessere o scrivi delle note personali"
					+" noi non potremo mai vederle, saranno salvate solo sul tuo telefono. Attiva nelle preferenze il salvataggio"
					+" dati nei tuoi servizi cloud per non perderli.";


			String okLis="Chiudi";

			Alert a= new Alert(CardEditActivity.this,title,message,okLis);
			a.show();

		}
	};


	public void initFotoRetro(Boolean enabled) {
		if(enabled)
			retroPhotoLabel.setTextColor(getResources().getColor(R.color.white));
		else
			retroPhotoLabel.setTextColor(getResources().getColor(R.color.gray));

		// The placeholder view takes the scaled bitmap's own size. The click listener is
		// re-attached because DeactivateBoth removes it, and the edit icon is hidden since no
		// photo is shown.
		Bitmap b= initFoto(enabled);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getWidth(), b.getHeight());
		mFotoRetro.setLayoutParams(layoutParams);
		mFotoRetro.setImageBitmap(b);
		mFotoRetro.setOnClickListener(mRetroClick);
		editRetroPhoto.setVisibility(View.GONE);

	}

	public void initFotoFront(Boolean enabled) {

		if(enabled)
			frontPhotoLabel.setTextColor(getResources().getColor(R.color.white));
		else
			frontPhotoLabel.setTextColor(getResources().getColor(R.color.gray));

		// Same placeholder steps as initFotoRetro, applied to the front slot.
		Bitmap b=initFoto(enabled);
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getWidth(), b.getHeight());
		mFotoFronte.setLayoutParams(layoutParams);
		mFotoFronte.setImageBitmap(b);
		mFotoFronte.setOnClickListener(mFronteClick);
		editFrontPhoto.setVisibility(View.GONE);

	}


	public Bitmap initFoto(Boolean enabled) {

		Bitmap agg_foto;
		if(enabled)
			agg_foto= BitmapFactory.decodeResource(getResources(), R.drawable.agg_foto);
		else 
			agg_foto= BitmapFactory.decodeResource(getResources(), R.drawable.agg_foto_off);

		int width = agg_foto.getWidth();
		int height = agg_foto.getHeight();
		// Scales the placeholder to the card width minus 30dp while keeping its aspect. For
		// example, a 200×100 source with newWidth 600 gives newHeight 100*600/200 = 300.
		int newWidth = Utility.getCodeDimmension(this)-(int) Utility.convertDpToPixel(30, this);
		int newHeight = (height * newWidth) / width;
		return Utility.resizeBitmap(agg_foto, newWidth, newHeight);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		if (requestCode == REQUEST_SCAN) {            
			if (resultCode == RESULT_OK) {                
				String contents = intent.getStringExtra("SCAN_RESULT");               
				// The format is read before the contents are validated, so a rejected scan still
				// replaces barCodeFormat.
				barCodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");

				Log.i(TAG, contents);
				Log.i(TAG, barCodeFormat);

				if (contents != null)
				{
					boolean correctCode = false;
					// Contents that parse as a URL are treated as a link, not a card number, and
					// get the warning; only a MalformedURLException leads to the barcode check.
					try
					{
						// a link is not a card number
						new URL(contents);
					}
					catch (MalformedURLException e)
					{
						if (Utility.isBarCodeValid(contents))
						{
							mBarcode.setText(contents);
							// Read again after setText because the barcode watcher has just reset
							// the format to CODE_128.
							barCodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
							correctCode=true;
							Changed = true;
						}
					}
					if(correctCode==false)
					{
						String title="Attenzione";
						String message="Non ci sembra un numero di tessera.";
						String okLis="OK";
						Alert a=new Alert(CardEditActivity.this,title,message,okLis);
						a.show();
					}
				}

			} else if (resultCode == RESULT_CANCELED) {                
				Log.i("App", "Scan unsuccessful");
			}
		}else if(requestCode == REQUEST_PICK_PHOTO_FRONT || requestCode==REQUEST_PICK_PHOTO_RETRO)
		{
			if(resultCode == RESULT_OK)
			{
				// Both photo requests deliver encoded bytes; GetPicTask decodes them off the UI
				// thread.
				byte[] mBuffer = intent.getByteArrayExtra("raw_bytes");

				if(requestCode == REQUEST_PICK_PHOTO_FRONT)
				{

					// The flags are set before execute so onPostExecute knows which slot to fill.
					hasPickedFronte=true;
					hasPickedRetro=false;
					new GetPicTask().execute(mBuffer);
					FronteChanged=true;
					Changed=true;

				}
				else if(requestCode == REQUEST_PICK_PHOTO_RETRO)
				{
					hasPickedRetro=true;
					hasPickedFronte=false;
					new GetPicTask().execute(mBuffer);							
					RetroChanged=true;
					Changed=true;
				}
			}
		}
	}

	public Bitmap getPic(byte[] mBuffer)
	{
		Bitmap bitmap = null;
		// A null buffer falls back to a "bitmap" parcelable on the intent that started this
		// screen, not on the result intent.
		if(mBuffer == null)
		{
			Bundle extras = getIntent().getExtras();
			if(extras != null)
				bitmap = extras.getParcelable("bitmap");

		}else{
			bitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length);
		}

		if(bitmap != null)
			Log.i(TAG, "getPic() WxH:" + bitmap.getWidth() + "x" + bitmap.getHeight());
		else Log.i(TAG, "getPic(): Bitmap is null..");
		return bitmap;
	}

	public void loadImages(CardItem item) {

		final ImageInfo imginfo=new ImageInfo();
		imginfo.format=CompressFormat.PNG;
		imginfo.quality=100;
		imginfo.sample=true;
		imginfo.imageUrl=item.getlogohilink();	
		imginfo.id=item.getId();

		// A missing maximum stamp count, null or the string "null", is treated as "0", meaning no
		// stamp back.
		String maxStamp=item.getmaxstamp();
		if(maxStamp==null || maxStamp.equals("null"))
			maxStamp="0";

		loadImages(imginfo,maxStamp,item.getlogolink());
	}

	public void loadImages(ImageInfo imginfo, final String maxStamp, final String logolink) {

		// The front request uses the card id. Its success handler only broadcasts; MyReceiver then
		// redraws the slot from the cache. A failure shows the placeholder.
		RemoteImageCache idm=RemoteImageCache.getCacheIdm(this);

		//load front picture
		ImageCacheListener lis= new ImageCacheListener() {

			@Override
			public void onFailure(Throwable error, ImageInfo imageInfo) {
				super.onFailure(error, imageInfo);
				initFotoFront(fronteEnabled);
			}
			@Override
			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {

				Intent intent = new Intent();
				intent.putExtra("c2card", imageInfo.id);
				intent.putExtra("cardmaxstamp", maxStamp);
				intent.putExtra(TAG_FOTO, FOTO_FRONT);
				intent.setAction(Constants.idmBroadCastFilter);
				sendBroadcast(intent);
			}

		};

		imginfo.listener=lis;
		// getImage may return the bitmap at once and also reports later through the listener.
		mFotoFronteBmp=idm.getImage(imginfo);

		//load the back picture
		if(!maxStamp.equals("0"))
		{
			// The back image is requested only for stamp cards, with id "<id>_back" and the
			// logolink URL; non-stamp cards get no back request here.
			imginfo.id+="_back";
			imginfo.imageUrl=logolink;	
			ImageCacheListener lis1= new ImageCacheListener() {
				@Override
				public void onFailure(Throwable error, ImageInfo imageInfo) {
					super.onFailure(error, imageInfo);
					initFotoRetro(retroEnabled);
				}

				@ Override
				public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
					Intent intent = new Intent();
					intent.putExtra("c2card", imageInfo.id);
					intent.putExtra("cardmaxstamp", maxStamp);
					intent.putExtra(TAG_FOTO, FOTO_RETRO);
					intent.setAction(Constants.idmBroadCastFilter);
					sendBroadcast(intent);
				}

			};

			imginfo.listener=lis1;
			mFotoRetroBmp=idm.getImage(imginfo);
		}	
	}


	public void setupImages(String id, String maxStamp,RemoteImageCache idm) {


		// A null or "null" count becomes "0", which selects the single back photo layout instead
		// of the stamp grid.
		if(maxStamp==null || maxStamp.equals("null"))
			maxStamp="0";

		ImageInfo imageInfo=new ImageInfo();
		imageInfo.imageUrl="";

		// Photo slots are width × width*IMG_Factor; the grid below uses width/5 cells.
		int width=Utility.getCardeditWidth(this);
		int height = (int) (width*CardItem.IMG_Factor);
		mFotoFronte.setVisibility(View.VISIBLE);


		imageInfo.id=id;
		// An empty imageUrl means only cached or stored images are found; when the front is
		// missing, the placeholder is shown.
		mFotoFronteBmp=idm.getImage(imageInfo);
		if(mFotoFronteBmp==null)
		{
			editFrontPhoto.setVisibility(View.GONE);
			initFotoFront(fronteEnabled);
		}	
		else 
		{

			if(fronteEnabled) {
				editFrontPhoto.setVisibility(View.VISIBLE);
				frontPhotoLabel.setTextColor(getResources().getColor(R.color.white));
			}
			else
				frontPhotoLabel.setTextColor(getResources().getColor(R.color.gray));
			
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			mFotoFronte.setLayoutParams(layoutParams);
			mFotoFronte.setImageBitmap(mFotoFronteBmp);

		}

		// Stamp cards show the back image in a five-column grid. With width 500, cells are 100 and
		// the grid is 500×(100*2) = 500×200.
		if(!maxStamp.equals("0"))
		{

			mFotoStamp.setVisibility(View.VISIBLE);
			mFotoRetro.setVisibility(View.GONE);

			//card has a back picture
			//compose id
			imageInfo.id=id+"_back";		
			mFotoRetroBmp=idm.getImage(imageInfo);

			editRetroPhoto.setVisibility(View.GONE);
			if(mFotoRetroBmp!=null)
			{
				if(retroEnabled)
					retroPhotoLabel.setTextColor(getResources().getColor(R.color.white));
				else
					retroPhotoLabel.setTextColor(getResources().getColor(R.color.gray));

				mFotoStamp.setAdapter(new EmptyStampAdapter(this,width/5,mFotoRetroBmp));		
				LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width/5*2);
				mFotoStamp.setLayoutParams(layoutParams);
				mFotoStamp.setBackgroundColor(getResources().getColor(R.color.white));

			}else{
				initFotoRetro(retroEnabled);
			}
		}else {

			// Non-stamp cards show a plain back photo under "<id>_back" with its own edit icon, or
			// the placeholder.
			mFotoStamp.setVisibility(View.GONE);
			mFotoRetro.setVisibility(View.VISIBLE);
			editRetroPhoto.setVisibility(View.GONE);
			//Card has not back stamp picture		
			imageInfo.id=id+"_back";
			mFotoRetroBmp=idm.getImage(imageInfo);
			if(mFotoRetroBmp!=null) {
				if(retroEnabled){
					mFotoRetro.setVisibility(View.VISIBLE);
					retroPhotoLabel.setTextColor(getResources().getColor(R.color.white));
				}
				else
					retroPhotoLabel.setTextColor(getResources().getColor(R.color.gray));

				LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				mFotoRetro.setLayoutParams(layoutParams);
				mRetroPhotoLine.setVisibility(View.VISIBLE);
				editRetroPhoto.setVisibility(View.VISIBLE);
				mFotoRetro.setImageBitmap(mFotoRetroBmp);	

			}
			else 
				initFotoRetro(retroEnabled);
		}
	}

	/**
	 * Called from MyReceiver after a front image finishes loading; it reads the image back from
	 * the cache by id and sizes the slot like setupImages.
	 */
	public void setupImageFront(String id,RemoteImageCache idm) {

		//load front picture frame
		ImageInfo imageInfo=new ImageInfo();
		imageInfo.imageUrl="";

		int width=Utility.getCardeditWidth(this);
		int height = (int) (width*CardItem.IMG_Factor);
		mFotoFronte.setVisibility(View.VISIBLE);

		//load the front picture	
		imageInfo.id=id;
		mFotoFronteBmp=idm.getImage(imageInfo);
		if(mFotoFronteBmp==null)
			initFotoFront(fronteEnabled);
		else {

			if(fronteEnabled)
				editFrontPhoto.setVisibility(View.VISIBLE);
			
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			mFotoFronte.setLayoutParams(layoutParams);
			mFotoFronte.setImageBitmap(mFotoFronteBmp);


		}

	}

	/**
	 * The id here already ends in "_back" for stamp cards because it comes from the loadImages
	 * broadcast. The non-stamp branch appends "_back" itself.
	 */
	public  void setupImageRetro(String id, String maxStamp,RemoteImageCache idm) {

		ImageInfo imageInfo=new ImageInfo();
		imageInfo.imageUrl="";

		int width=Utility.getCardeditWidth(this);
		int height = (int) (width*CardItem.IMG_Factor);

		if(maxStamp==null || maxStamp.equals("null"))
			maxStamp="0";

		//load back picture/stamp
		if(!maxStamp.equals("0"))
		{
			mFotoStamp.setVisibility(View.VISIBLE);
			mFotoRetro.setVisibility(View.GONE);

			//card has a back picture
			imageInfo.id=id;		
			// The same grid sizing as in setupImages: width/5 cells, two rows high.
			mFotoRetroBmp=idm.getImage(imageInfo);
			if(mFotoRetroBmp!=null)
			{

				mFotoStamp.setAdapter(new EmptyStampAdapter(this,width/5,mFotoRetroBmp));		
				LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width/5*2);
				mFotoStamp.setLayoutParams(layoutParams);
				mFotoStamp.setBackgroundColor(getResources().getColor(R.color.white));
			}
			else {
				initFotoRetro(retroEnabled);
			}


		}else {

			mFotoStamp.setVisibility(View.GONE);
			mFotoRetro.setVisibility(View.VISIBLE);

			//Card has not back stamp picture		
			imageInfo.id=id+"_back";
			mFotoRetroBmp=idm.getImage(imageInfo);
			if(mFotoRetroBmp!=null) {

				if(retroEnabled)
					mFotoRetro.setVisibility(View.VISIBLE);

				LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				mFotoRetro.setLayoutParams(layoutParams);
				mRetroPhotoLine.setVisibility(View.VISIBLE);
				mFotoRetro.setImageBitmap(mFotoRetroBmp);
			}
			else 
				initFotoRetro(retroEnabled);
		}

	}



	/**
	 * Checks stop at the first failure: empty name, invalid name characters, invalid barcode, then
	 * spaces, brackets or pipes in the card number. Each failure sets the field error and focus.
	 */
	private boolean isValidForm() {
		boolean error = false;

		mCardNameValue = mCardName.getText().toString().trim();
		mCardNumberValue=mCardNumber.getText().toString().trim();
		mBarcodeValue=mBarcode.getText().toString().trim();
		if (mCardNameValue.equals("")) {
			error = true;
			mCardName.setError("Devi compilare il nome della Tessera");
			mCardName.requestFocus();
		}
		// Utility.isCardNameValid decides the rule; the message lists [, ] and |.
		if(error==false && !Utility.isCardNameValid(mCardNameValue))
		{
			error=true;
			mCardName.setError("I caratteri seguenti non sono validi: [ o ] o |");
			mCardName.requestFocus();

		}
		if( error==false && !Utility.isBarCodeValid(mBarcodeValue))
		{
			error=true;
			mBarcode.setError("I caratteri seguenti non sono validi: spazio o [ o ] o |");
			mBarcode.requestFocus();
		}
		if( error==false && (mCardNumberValue.contains(" ") || mCardNumberValue.contains("[")
				|| mCardNumberValue.contains("]") || mCardNumberValue.contains("|")))
		{
			error=true;
			mCardNumber.setError("I caratteri seguenti non sono validi: spazio o [ o ] o |");
			mCardNumber.requestFocus();
		}


		// Expiry text and note are captured without validation; the save formats the expiry from
		// myCalendar, not from this text.
		mCardDeadLineValue = mCardDeadLine.getText().toString().trim();

		mCardNoteValue = mCardNote.getText().toString().trim();

		return !error;
	}

	/**
	 * Runs on the SaveEditTask background thread. Both syncs must run before and after the local
	 * write so the server and the database agree. The second sync's result decides the error
	 * dialogs or the shop refresh.
	 */
	protected void SaveOrUpdateCard()throws InterruptedException, ExecutionException  {

		hideKeyboard();
		String LINK_SyncroComplete = Utility.buildSincroLink(this);
		// The string result selects the path: "success" continues; anything else goes to
		// manageSincroResult, which handles "web_login" and "limit".
		result = Utility.performSyncro(this, LINK_SyncroComplete);
		if (result.equals("success")) { //esegui SE SYNCRO_1 OK
			Log.d("CARDEDIT", "First Syncro success");
			String cardexpire = createExpireDate();
			String cardbackground = null, cardId = null;
			String cardNumber = createCardNumber();

			if(NEW)
			{
				if(ON_SERVER)
				{
					// Adding a server card first registers it with the server. A false answer ends
					// the screen; the save continues only when the server answered "MX" and the
					// card is not yet owned.
					boolean res = performAddCard(mActualCard.getId());
					if(res==false)
					{
						finish();
						// gia' aggiunta (NO): la prima sincronizzazione l'ha gia' portata nel portafoglio;
						// rifiutata: non si salva. Oltre il limite (MX) si salva: il modulo dei contatti la aggiunge
						if(Utility.isCardOwned(this, mActualCard.getId()) || !MX)
							return;
					}
				}

				// Local cards get the next "A<n>" id and the fixed background, while server cards
				// keep their own id and background.
				if(!ON_SERVER){
					cardId = createNewCardID();
					cardbackground = createNewBackColor();
				}
				else
				{
					cardbackground = mActualCard.getBack();
					cardId = mActualCard.getId();
					// Stamp cards store "$$0" as their number, replacing any typed barcode or
					// number.
					if(mActualCard.getmaxstamp()!=null && !mActualCard.getmaxstamp().equals("0"))
						cardNumber="$$0";
				}

				if(ON_SERVER)
					db.saveUserCardFromServer(
							cardId, mCardNameValue, cardexpire, cardbackground, cardNumber,mActualCard.getmaxstamp(),
							mActualCard.getC1name(),
							mActualCard.getc1note(), mActualCard.getdescr(),
							mActualCard.getdescrlink(),
							mActualCard.getlogolink(),
							mActualCard.getlogohilink(),
							mActualCard.getCardlock());
				else
					db.saveUserCardFromUser(cardId, mCardNameValue, cardexpire, cardbackground,cardNumber);

				Utility.updateUcardVerUbckVer(this);

			} else {

				// Edits keep the card's point, saved and data values, with "" or "[]" for missing
				// ones, and rewrite the name, expiry and number.
				cardId=mActualCard.getId();
				String point="";
				String pointall="";
				String saved="";
				String savedall="";
				String data="";
				if(mActualCard.getPoint()!=null)
					point=mActualCard.getPoint();
				if(mActualCard.getPointAll()!=null)
					pointall=mActualCard.getPointAll();
				if(mActualCard.getSaved()!=null)
					saved=mActualCard.getSaved();
				if(mActualCard.getSavedAll()!=null)
					savedall=mActualCard.getSavedAll();
				if(mActualCard.getData()==null)
					data="[]";
				else
					data=mActualCard.getData();

				db.updateCard(mActualCard.getId(),mCardNameValue,mActualCard.getC1name(),mActualCard.getc1note(),mActualCard.getmaxstamp(),
						cardexpire,mActualCard.getdescr(),mActualCard.getdescrlink(),mActualCard.getlogolink(),
						mActualCard.getlogohilink(),mActualCard.getBack(),cardNumber,
						point,pointall,saved,savedall,data);
				Utility.updateUbckVer(this);
			}

			// The front is stored under the card id. It is uploaded as "<id>.png" for new cards or
			// new photos; upload IOExceptions are ignored so the save continues.
			if(mFotoFronteBmp!=null || FronteChanged==true) 
			{
				Utility.SaveImgToSdCard(cardId, mFotoFronteBmp, this);
				if(NEW || FronteChanged==true)
				{
					DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(getApplicationContext(), this);
					try {
						dbm.uploadFile(cardId+".png");
					} catch (IOException e) {
					}
					sendBroadcast=true;
				}	
			}

			// The back follows the same rule under "<id>_back" and "<id>_back.png".
			if(mFotoRetroBmp!=null || RetroChanged==true) 
			{
				Utility.SaveImgToSdCard(cardId+"_back", mFotoRetroBmp, this);	
				if(NEW || RetroChanged==true)
				{
					DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(getApplicationContext(), this);
					try {
						dbm.uploadFile(cardId+"_back.png");
					} catch (IOException e) {
					}
					sendBroadcast=true;
				}
			}

			// A non-empty note is stored to storage under the card id.
			if(mCardNoteValue!=null && !mCardNoteValue.equals("")) {
				Utility.SaveDescrToSdCard(this,cardId,mCardNoteValue);
				sendBroadcast=true;
			}


			// Second sync after the local write; success also triggers a shop refresh broadcast.
			LINK_SyncroComplete = Utility.buildSincroLink(this);
			result = Utility.performSyncro(this, LINK_SyncroComplete);
			if (!result.equals("success")) {
				Log.d("CARDEDIT", "2nda syncro fallita");
				manageSincroResult();
			} else {
				//deve rinfrescare anche lo shop
				Intent intent = new Intent();
				intent.setAction(Constants.ShopBroadCastFilter);
				sendBroadcast=true;
				this.sendBroadcast(intent);
			}


		} else {
			Log.d("CARDEDIT", "1st syncro fallita");
			manageSincroResult();
		}		

		// Sent once at the end, after either sync path, whenever images, a note or a successful
		// second sync raised sendBroadcast.
		if(sendBroadcast)
		{
			Intent intent = new Intent();
			intent.setAction(Constants.synchroBroadCastFilter);
			this.sendBroadcast(intent);
		}



	}

// dialog di alcuni errori web login, limite schede/card raggiunto
	private void manageSincroResult() {
		// Clearing FINISH keeps the screen open after SaveEditTask so the dialog posted below can
		// appear; it is set on the background thread before onPostExecute runs.
		FINISH = false;
		CardEditActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				if (result.equals("web_login")) {
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
					// The web login dialog appears only on Wi-Fi; "limit" sends the user to
					// registration.
					boolean isWiFi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
					if (isWiFi)
						Utility.webLoginDialog(CardEditActivity.this);
				} else if(result.equals("limit")) {
					//limite raggiunto
					Utility.redirect2Register(CardEditActivity.this);
				}
			}
		});
	}

	private String createCardNumber() {
		String retV = "";
		// A barcode takes priority over a card number. For a CODE_128 barcode "123" the result is
		// that format's two-char prefix plus "123". A cashback card gets its cashback prefix in
		// front as well, which matches the four-char header read in onCreate.
		if (!mBarcodeValue.equals(""))//barcode
		{
			Constants.CardType format=Constants.CardType.getCardType(barCodeFormat);

			retV = format.first2Chars + mBarcodeValue;

			//CARDNUMBER
			if(cardType!=null && (cardType.equals(Constants.CardType.CASHBACK.first2Chars) 
					|| cardType.equals(Constants.CardType.CASHBACK1.first2Chars)))
				retV =cardType+retV;
		}
		else if(!mCardNumberValue.equals("")) {
			// Plain numbers get the "@@" header; with neither value the result is empty.
			retV = "@@" + mCardNumberValue;
		}
		return retV;
	}

	/**
	 * Every user-created card gets this same fixed background value.
	 */
	private String createNewBackColor() {

		// fixed background color
		return "6D6E70";
	}

	/**
	 * Gives "yyyy-MM-dd" from myCalendar when an expiry is set, else "nessuna".
	 */
	private String createExpireDate() {
		// create expire date
		Date startDate = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		if (DATA_SCADENZA) {
			startDate = myCalendar.getTime();
		}
		String reportDate = null;
		if (startDate != null) {
			reportDate = df.format(startDate);
		}
		if (reportDate == null) {
			reportDate = "nessuna";
		}
		return reportDate;
	}

	/**
	 * Uses one more than the highest stored "A<n>". With ids A1 and A3, num ends at 3 and becomes
	 * 4, giving "A4"; a lone A1 gives "A2"; an empty table gives "A1".
	 */
	private String createNewCardID() {
		// next free id after the highest local "A<n>" id
		int num = 1;
		Cursor cursor = db.fetchUserCards();
		cursor.moveToFirst();
		if (!(cursor.getCount() == 0)) {
			while (cursor.isAfterLast() == false) {
				int idIndex = (cursor.getColumnIndex("cardID"));
				// Takes the text after the first "A" as the number, so every stored cardID is
				// expected to look like "A<n>".
				int tmp=Integer.valueOf((cursor.getString(idIndex)).split("A")[1]);
				if(tmp>num)
					num=tmp;
				cursor.moveToNext();
			}
			num++;
		}
		cursor.close();
		return "A" + num;
	}

	/**
	 * Barcode and card number are exclusive: this enables the barcode and scanning, and greys out
	 * the card number.
	 */
	protected void ActivateBarcode() {
		Activate(mBarcodeLabel, mBarcode);
		mBarcodeButton.setOnClickListener(mScan);
		mBarcodeButton.setImageResource(R.drawable.agg_scan);
		DeActivate(mCardNumberLabel,mCardNumber);
	}

	protected void ActivateCardNumber() {
		DeActivate(mBarcodeLabel, mBarcode);
		mBarcodeButton.setOnClickListener(null);
		mBarcodeButton.setImageResource(R.drawable.agg_scan_off);
		Activate(mCardNumberLabel,mCardNumber);
	}

	/**
	 * Re-enables both inputs and the scan listener; it leaves the photo views to
	 * initFotoFront/initFotoRetro.
	 */
	protected void ActivateBoth() {
		Activate(mBarcodeLabel, mBarcode);
		mBarcodeButton.setOnClickListener(mScan);
		mBarcodeButton.setImageResource(R.drawable.agg_scan);
		Activate(mCardNumberLabel,mCardNumber);
	}

	/**
	 * Used for locked or stamp cards: besides both inputs, it removes the scan and photo click
	 * listeners and hides the edit icons.
	 */
	protected void DeactivateBoth() {
		DeActivate(mBarcodeLabel, mBarcode);
		mBarcodeButton.setOnClickListener(null);
		mBarcodeButton.setImageResource(R.drawable.agg_scan_off);
		mBarcodeButton.setEnabled(false);
		
		mFotoFronte.setOnClickListener(null);
		mFotoFronte.setEnabled(false);
		mFotoRetro.setOnClickListener(null);
		mFotoRetro.setEnabled(false);
		
		editFrontPhoto.setVisibility(View.INVISIBLE);
		editRetroPhoto.setVisibility(View.INVISIBLE);
		DeActivate(mCardNumberLabel,mCardNumber);
	}

	/**
	 * Enabled and disabled fields differ only in label colour, field background and the enabled
	 * flag.
	 */
	protected void Activate(TextView label,EditText value) {
		label.setTextColor(getResources().getColor(R.color.white));
		value.setBackgroundColor(getResources().getColor(R.color.white));
		value.setEnabled(true);
	}

	protected void DeActivate(TextView label,EditText value) {
		label.setTextColor(getResources().getColor(R.color.gray));
		value.setBackgroundColor(getResources().getColor(R.color.gray));
		value.setEnabled(false);
	}

	protected void DeactivateDeadLine() {
		mCancDateButton.setOnClickListener(null);
		mCancDateButton.setImageResource(R.drawable.agg_canc_off);
		mCancDateButton.setEnabled(false);
		DeActivate(mCardDeadLineLabel,mCardDeadLine);
	}

	protected void ActivateDeadLine() {
		mCancDateButton.setOnClickListener(mCancDate);
		mCancDateButton.setImageResource(R.drawable.agg_canc);
		mCancDateButton.setEnabled(true);
		Activate(mCardDeadLineLabel,mCardDeadLine);
	}

	protected void DeactivatecardName() {
		DeActivate(mCardNameLabel,mCardName);
		mAddCardNameButton.setImageResource(R.drawable.agg_card_off);
		mAddCardNameButton.setOnClickListener(null);
	}

	//EXPIRATION CANC
	private OnClickListener mCancDate =new OnClickListener() {

		// Clears the shown expiry only when one is set; Changed is raised either way.
		public void onClick(View v) {

			Changed=true;
			if(DATA_SCADENZA==true){
				mCardDeadLine.setText("");
				DATA_SCADENZA=false;
			}
		}
	};

	//metodo per l'aggiornamento della data 
	private void updateLabel() {

		// Display uses the device date format, while the stored value comes from createExpireDate.
		mCardDeadLine.setText(DateFormat.getDateFormat(this).format(myCalendar.getTime()));
		DATA_SCADENZA=true;

	}


	/**
	 * Salva la carta se il form è stato modificato, altrimenti chiude l'activity
	 */
	private void saveTask() {


		// Without changes the screen just closes. Otherwise FINISH is set before the task, so it
		// closes after the save unless manageSincroResult clears it.
		if (!Changed){ 
			finish();
		}else {
			FINISH = true;
			new SaveEditTask().execute();
		}
	}

	private class SaveEditTask extends AsyncTask<String, String, String> {
		private ProgressDialog progDialog;

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(CardEditActivity.this);
			progDialog.setCancelable(true);
			progDialog.setMessage(getString(R.string.loading_data));
			progDialog.setCanceledOnTouchOutside(false);
			// The second setCancelable call wins, so the dialog cannot be dismissed while saving.
			progDialog.setCancelable(false);
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progDialog.show();
		}

		@Override
		protected String doInBackground(final String... params) {

			try {
				// Exceptions from the save are swallowed; the return value is not used by
				// onPostExecute.
				SaveOrUpdateCard();
			} catch (InterruptedException | ExecutionException e) {
			}
			return "";
		}


		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(final String result) {

			progDialog.setCancelable(false);
			if (progDialog.isShowing()) {
				progDialog.dismiss();
			}

			// FINISH may have been cleared on the background thread by manageSincroResult.
			if (FINISH) {
				finish();
			}
		}
	}



	/**
	 * Blocking network call made from SaveOrUpdateCard on the background thread, which is why
	 * dialogs and redirects are posted with runOnUiThread. Only a "result" of "OK" returns true.
	 */
	public boolean performAddCard(String cardId) {

		boolean retV= false;
		String uuid= Utility.LoadUIIDFromDb(this);
		// The request carries the stored uuid and the card id as query parameters.
		String LINK_AggiungiTessera = Constants.LINK_AggiungiCarta + "uuid=" + uuid + "&card="+cardId;
		if (Utility.isInternetOn(this) == false)
			retV= false;
		JSONParser jParser= new JSONParser();
		JSONObject json = jParser.getJSONFromUrl(LINK_AggiungiTessera, false);

		if (json != null) {
			try {
				if (!json.isNull("web_login")) {
					retV= false;
				}
				else if (!json.isNull("error")) {
					retV= false;
				}
				// "MX" opens the preferences screen with the user's limits and contact flags from
				// userinfo[0] and sets MX; "NO" and "ER" show a dialog or a redirect.
				if (!json.isNull("result")) {
					String res = json.getString("result");
					if (res.equals("OK")) {
						retV= true;

					} else if (res.equals("MX")) {
						// limite raggiunto
						Intent intent = new Intent();
						intent.setClass(this, PreferenceActivity.class);

						JSONObject o= null;

						o= json.getJSONArray("userinfo").getJSONObject(0);
						intent.putExtra("userresearchlimit", o.getString("userresearchlimit"));
						intent.putExtra("usercardlimit", o.getString("usercardlimit"));
						intent.putExtra("usermail", o.getBoolean("usermail"));
						intent.putExtra("usermailadv", o.getBoolean("usermailadv"));
						intent.putExtra("userphone", o.getBoolean("userphone"));
						intent.putExtra("userphoneadv", o.getBoolean("userphoneadv"));
						intent.putExtra("cardID", cardId);
						intent.putExtra("mx", true);

						startActivity(intent);
						MX = true;
						retV= false;

					} else if(res.equals("NO")) {
						//questa scheda è già stata aggiunta. Impossibile aggiungerla di nuovo
						final Activity activity=this;
						// The UI call is posted because this method runs off the UI thread.
						runOnUiThread(new Runnable() {

							public void run() {
								Utility.CantAddCard(activity);
							}
						});
						retV= false;

					} else if(res.equals("ER")) {
						//errore generico. Sei registrato?
						final Activity activity =this;
						runOnUiThread(new Runnable() {
							public void run() {
								Utility.redirect2Register(activity);
							}
						});
						retV= false;

					}

				} else {
					// JSON Error
					json.getInt("success");

				}

			} catch (JSONException e) {
				Log.d("Json error", e.getMessage());
				retV= false;

			}

		} else {
			retV= false;

		}

		return retV;


	}



	// Get Pic Thread
	class GetPicTask extends AsyncTask<byte[], Integer, Void> {
		boolean running;
		ProgressDialog progressDialog;
		private Bitmap image;

		@Override
		protected Void doInBackground(
				byte[]... params) {
			// Decoding runs in the background; getPic returns null when the bytes cannot be
			// decoded.
			image = getPic(params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			running = true;

			progressDialog = new ProgressDialog(CardEditActivity.this);
			progressDialog.setCancelable(true);
			progressDialog.setMessage(getString(R.string.loading_data));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.dismiss();
			// A front pick fills the front slot and keeps the bitmap for saving, or restores the
			// placeholder when decoding failed.
			if(hasPickedFronte)
				if(image == null)
				{
					initFotoFront(fronteEnabled);				
				}else{
					editFrontPhoto.setVisibility(View.VISIBLE);

					int width = Utility.getCardeditWidth(CardEditActivity.this);
					int height = (int) (width*CardItem.IMG_Factor);
					LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
					mFotoFronte.setLayoutParams(layoutParams);
					mFotoFronte.setImageBitmap(image);
					mFotoFronteBmp=image;
				}
			else if(hasPickedRetro) {

				int width = Utility.getCardeditWidth(CardEditActivity.this);
				int height = (int) (width*CardItem.IMG_Factor);
				// A picked back photo always uses the single photo layout, hiding any stamp grid.
				mFotoStamp.setVisibility(View.GONE);
				mFotoRetro.setVisibility(View.VISIBLE);
				if(image == null)
				{
					initFotoRetro(retroEnabled);

				}else{
					//show new image
					editRetroPhoto.setVisibility(View.VISIBLE);
					LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
					mFotoRetro.setLayoutParams(layoutParams);
					mRetroPhotoLine.setVisibility(View.VISIBLE);
					mFotoRetro.setImageBitmap(image);
					mFotoRetroBmp=image;
				}
			}
		}
	}

	public class MyReceiver extends BroadcastReceiver {

		@ Override
		public void onReceive(final Context context, Intent intent) {

			// Image broadcasts come from loadImages listeners. Ids ending in "_back" go to the
			// back slot; the others go to the front.
			if(intent.getAction().equals(Constants.idmBroadCastFilter) )
			{
				String id = intent.getStringExtra("c2card");
				String maxStamp = intent.getStringExtra("cardmaxstamp");		
				RemoteImageCache idm=RemoteImageCache.getCacheIdm(CardEditActivity.this);

				if(!id.contains("_back")) //fronte received
					setupImageFront(id,idm);
				else {
					setupImageRetro(id,maxStamp,idm);
				}
			} else  if(intent.getAction().equals("new.card.added.by.link") )
			{
				// The buy link gets the first stored user's id, mail and phone appended as query
				// parameters; the string "null" becomes empty, and mail and phone are URI-encoded.
				String link= intent.getStringExtra("cardbuylink");
				String mail="";
				String idUser="";
				String phoneNumber="";
				Cursor c=db.fetchUsers();
				int idIndex = (c.getColumnIndex("userid"));
				int mailIndex = (c.getColumnIndex("usermail"));
				int phoneNumberIndex= (c.getColumnIndex("userphone"));
				// Without a user row the parameters stay empty strings.
				if(!(c.getCount()==0))
				{
					c.moveToFirst();
					mail=c.getString(mailIndex);
					idUser=c.getString(idIndex);
					phoneNumber=c.getString(phoneNumberIndex);
					if(mail.equals("null"))
						mail="";
					if(phoneNumber.equals("null"))
						phoneNumber="";
				}
				c.close();

				link+="?user="+idUser+"&mail="+Uri.encode(mail)+"&phone="+Uri.encode(phoneNumber);
				final String specialLink=link;
				CardEditActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Utility.AddCardDialog(context,specialLink,CardEditActivity.this);
					}
				});
			}

		}
	}

	public CardDetailLoader.OnCardDetailLoadFinishListener mlistener = new CardDetailLoader.OnCardDetailLoadFinishListener() {
		@Override
		public void OnCardDetailLoadFinish(CardItem card) {
			// The adapter is detached around setText so the inserted title doesn't start a
			// suggestion query.
			mCardName.setAdapter(null);
			mCardName.setText(card.getTitle());
			mCardName.setAdapter(adapter);
			mCardDeadLine.setText(Utility.getFormatedDate(card.getExpire(),CardEditActivity.this));
			// getFormatedDate shows "Nessuna" for a missing expiry; any other text counts as a set
			// date.
			if(!mCardDeadLine.getText().toString().trim().equals("Nessuna"))
				DATA_SCADENZA=true;

			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			try {
				myCalendar.setTime(df.parse(card.getExpire()));
			} catch (ParseException e1) {
			}
			// From here on, the form refers to this server card: saving goes through
			// performAddCard, and tw2 may discard it when the name is shortened.
			ON_SERVER=true;
			mActualCard=card;
			
			//settings globali
			if(mActualCard.getCardlock().equals("true"))
			{
				fronteEnabled=false;
				retroEnabled=false;
				DeactivateBoth();
				DeactivateDeadLine();
			}
			else{
				fronteEnabled=true;
				retroEnabled=true;
				ActivateBoth();
				ActivateDeadLine();
			}

		}
	};

}
