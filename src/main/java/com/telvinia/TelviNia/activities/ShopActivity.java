/*
 * Shows a list of shops and lets the user narrow it with two cyclic wheels, one for shop category
 * and one for loyalty card, or move the search to an address chosen from autocomplete. ShopLoader
 * delivers results to OnShopItemsLoadFinish, which stores them in mShopFilterList. FilterTask then
 * runs updateShopList against the current wheel selections and installs a new ShopListAdapter.
 * currentCategoryFilter and currentCardFilter index the wheel choice lists and are read by the
 * wheel listeners, the footer click, controlFooterViewVisibility and updateShopList. SwipeRefresh
 * records whether the refresh spinner is showing, and Searching makes the next load replace the
 * list instead of merging into it.
 */
package com.telvinia.TelviNia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;

import com.facebook.appevents.AppEventsLogger;
import com.telvinia.TelviNia.App;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.adapters.AddressesAutoCompleteAdapter;
import com.telvinia.TelviNia.adapters.ColoredArrayWheelAdapter;
import com.telvinia.TelviNia.adapters.ShopListAdapter;
import com.telvinia.TelviNia.model.AddressItem;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.model.ColoredString;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.ui.AnimLinearLayout;
import com.telvinia.TelviNia.ui.DelayAutoCompleteTextView;
import com.telvinia.TelviNia.utils.AddressesProtocol;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.Alerts;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.NFCManager;
import com.telvinia.TelviNia.utils.ShopLoader;
import com.telvinia.TelviNia.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives shop load results through OnShopItemsLoadFinish and chosen addresses through
 * analyseAdressResult.
 */
public class ShopActivity extends TimerActivity implements ShopLoader.OnShopItemsLoadFinishListener, AddressesAutoCompleteAdapter.AddressesAutoCompleteListener{

    private Animation animLeft;
    private Animation animRight;

	private View footerView;
	ListView mListView;
	/**
	 * Length of the search text at the previous onTextChanged call, used to tell typing (text
	 * grew) from deleting.
	 */
	int lastLenght = 0;
	
	private ImageButton leftMenuButton;
	private NFCManager mNFCListManager; 
    /**
     * Set in onCreate; used as the Context for toasts, alerts and the address protocol inside
     * listeners.
     */
    static ShopActivity thisActivity;
    
	/**
	 * Returned by getContext; holds the most recently created instance, or null before any
	 * onCreate.
	 */
	private static Activity staticContext;
	
	private MyReceiver receiver;
	ShopLoader mShopLoader;
	private TextView progress;
	private TextView empty;
	
	//Variabili per la gestione spinner 
	private String[] userCategoryFilter;
	/**
	 * Entry i describes card choice i for every i below its length; the MY_CARDS and ALL_CARDS
	 * entries at the end of cardChoices have no card here, so index this array only when one of
	 * those two is not selected.
	 */
	private CardItem[] userCardsFilter;

    /**
     * Decremented by mHandler when it receives MESSAGE_DONT_CLOSE.
     */
    private int mCloasingAppCount = 0;

	private AbstractWheel mCategorySpinner;
	private AbstractWheel mCardSpinner;
	
	private ColoredArrayWheelAdapter CategorySpinnerAdapter;
	private ColoredArrayWheelAdapter CardSpinnerAdapter;
	
	/**
	 * Index 0 is ALL_CATEGORY, and index i > 0 corresponds to CategoriaNegozi.getCategory(i - 1),
	 * so every category lookup subtracts one.
	 */
	private List<ColoredString> categoryChoices;
	private List<ColoredString> cardChoices;
	
	/**
	 * Index into categoryChoices; 0 means no category filter.
	 */
	private int currentCategoryFilter;
	/**
	 * Index into cardChoices; it starts at the last entry (ALL_CARDS).
	 */
	private int currentCardFilter;
	/**
	 * GPS value of the last chosen address; null means no address search is active, and the footer
	 * then builds a loader without a position.
	 */
	private String searched_gps;
	
	/**
	 * Full list from the last load, before the wheel filters are applied; FilterTask always
	 * filters from this list, so narrowing and widening the filters needs no reload.
	 */
	private List<Shop> mShopFilterList = new ArrayList<Shop>();

	/**
	 * Shared by both wheels: while true, onChanged ignores intermediate values, and the final
	 * value is taken in onScrollingFinished.
	 */
	private boolean scrolling;

	private static final String ALL_CATEGORY = "Tutte le categorie";
	private static final String ALL_CARDS = "Tutte le carte";
	private static final String MY_CARDS = "Le mie carte";
	
	/**
	 * What-codes handled by mHandler.
	 */
	private static final int MESSAGE_DONT_CLOSE = 100;
	private static final int MESSAGE_FILTER_CATEGORY_CHANGED = 101;
	private static final int MESSAGE_FILTER_CARD_CHANGED = 102;

	/**
	 * A wheel that stops again within this delay removes the pending usage event, so only a
	 * settled choice is reported; stopping on category 3 and then on 5 within 4000 ms sends only
	 * the event for 5.
	 */
	private static final int DEFAULT_WAITING_TIME = 4000;
	private static final int DEFAULT_CLOSING_DELAY = 2000;
	private int mWaitingTime = DEFAULT_WAITING_TIME;
    /**
     * True while the swipe spinner is showing; whoever displays a result stops the spinner and
     * clears this flag.
     */
    Boolean SwipeRefresh = false;

    /**
     * Height passed to ShopListAdapter, set in onCreate to one tenth of the second field of the
     * "x"-separated display size (a size string of 720x1280 gives 128).
     */
    private int itemHeight;
	private boolean firstLoad = true;
	private String wheelErrorMessage = "Trascina a destra o a sinistra !";
	SwipeRefreshLayout mSwipeRefreshLayout;
	ShopListAdapter mAdapter;
	/**
	 * When true, the next OnShopItemsLoadFinish replaces the displayed rows instead of merging
	 * with them, and then resets this flag.
	 */
	Boolean Searching = false;

	ImageView search_button;
	AnimLinearLayout search_line;
	AnimLinearLayout filter_line;
	ImageView scan_button;
	private DelayAutoCompleteTextView mSearchAddress;
	private AddressesAutoCompleteAdapter adapter;
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainv2);
        // Stores a screen dimension in a shared static that other code reads from Constants.
        com.telvinia.TelviNia.utils.Constants.ScreenHeight=Utility.getBiggerCodeDimmension(this);
		thisActivity=this;
		staticContext=this;
		
		// Footer della lista: al click ricarica i negozi con i filtri correnti
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.shop_list_footer, null);
		
		mListView= (ListView)findViewById(R.id.shop_list);
		
		// A single loading row is shown until the first load arrives; OnShopItemsLoadFinish
		// recognises it as a system message and replaces it.
		List<Shop> allDeviceItemsList = new ArrayList<Shop>();
        Shop tmp = new Shop();
        tmp.setIsloading(true);
        tmp.setC2name("Caricamento Negozi ...");	
        allDeviceItemsList.add(0,tmp);
	
    	mAdapter = new ShopListAdapter(ShopActivity.this, R.layout.shop_row, allDeviceItemsList,itemHeight);
    	mListView.setAdapter(mAdapter);
    	progress = (TextView) findViewById(R.id.empty);
    	// The empty TextView is shown only if the adapter has no rows at all.
    	mListView.setEmptyView(progress);


    	  // Retrieve the SwipeRefreshLayout instance
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Set the color scheme of the SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red_telvinia, R.color.red_telvinia, R.color.red_telvinia);

        // Set the OnRefreshListener on the SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
                // A pull-to-refresh clears any address search (SearchImageOff also swaps in a
                // loader without a position and nulls searched_gps), brings back the filter line
                // and reloads.
                SwipeRefresh = true;
                SearchImageOff();
                showFilterLine();
				refresh();
			}
		});
        // The spinner starts visible because refresh() below starts the first load; setting the
        // flag lets the result handling turn it off.
        mSwipeRefreshLayout.setRefreshing(true);
        SwipeRefresh = true;
        
		mNFCListManager=new NFCManager(this);		
		mNFCListManager.setActivity(this);
		mNFCListManager.ActivateReadMode();

		leftMenuButton = (ImageButton) findViewById(R.id.left_menu);
    	// Default loader with no GPS position; refresh(), the footer and the address search
    	// replace it as needed.
    	mShopLoader= new ShopLoader(this,this);
    	
        // The footer reloads shops from the loader using the current filters; Searching makes the
        // result replace the list. controlFooterViewVisibility adds the footer only when the
        // category is Placejam_WiFi or a specific card is selected.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
            	if(mSwipeRefreshLayout!=null){
                    SwipeRefresh = true;
                	mSwipeRefreshLayout.setRefreshing(true);
                	Searching = true;
            	}
            	
            	// Keeps the address search area when one is active, otherwise loads without a
            	// position.
            	if(searched_gps==null){
                	mShopLoader= new ShopLoader(ShopActivity.this,ShopActivity.this);
              }else{
            	  mShopLoader= new ShopLoader(ShopActivity.this,ShopActivity.this,searched_gps);
              }
            	// Category 0 (all) or a category other than Placejam_WiFi passes only the card id.
            	// Placejam_WiFi with MY_CARDS or ALL_CARDS passes only the category, and with a
            	// specific card passes both. The card-id branches need a specific card, which is
            	// the only case where the footer is visible outside Placejam_WiFi.
            	if(currentCategoryFilter!=0){
	            	if (Constants.CategoriaNegozi.getCategory(currentCategoryFilter-1).equals(Constants.CategoriaNegozi.Placejam_WiFi)){
	            		if(cardChoices.get(currentCardFilter).getString().equals(ALL_CARDS)||cardChoices.get(currentCardFilter).getString().equals(MY_CARDS)){
	            			//passo solo la categoria
	            			mShopLoader.start(Constants.CategoriaNegozi.Placejam_WiFi);
	            		}else{
	            			mShopLoader.start( Constants.CategoriaNegozi.Placejam_WiFi,userCardsFilter[currentCardFilter].getId());
	            		}
	            	}else{
	            		// passo solo la carta
	            		mShopLoader.start(userCardsFilter[currentCardFilter].getId());
	            	}
            	}else{
            		// passo solo la carta
            		mShopLoader.start(userCardsFilter[currentCardFilter].getId());
                } 
            }
        });
        
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 slideLeftWithoutFinish(PortaFoglio.class);
            }
        });
            
        Utility.fillUserCardId(this);
        
        // Only one of search_line and filter_line is visible at a time; filterSearchToggleView and
        // showFilterLine swap them.
        search_line=(AnimLinearLayout)findViewById(R.id.search_line);
        search_line.setVisibility(View.GONE);
        filter_line=(AnimLinearLayout)findViewById(R.id.filter_line);
        filter_line.setVisibility(View.VISIBLE);

		/**Animazione scomparsa/comparsa barra ricerca**/
        Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        Animation outAnim = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        Animation SlideAnim = new AlphaAnimation(1.0f, 0.0f);
	    SlideAnim.setInterpolator(new AccelerateInterpolator()); 	
	    SlideAnim.setStartOffset(1000);	    
	    SlideAnim.setDuration(1000);
        
        // Set the in/out animations on the search line
        search_line.setInAnimation(inAnim);
        search_line.setOutAnimation(outAnim);
        
        // Set the in/out animations on the filter line
        filter_line.setInAnimation(inAnim);
        filter_line.setOutAnimation(outAnim);
 
        search_button=(ImageView)findViewById(R.id.search);
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	filterSearchToggleView();
            } 
        });
        
        scan_button=(ImageView)findViewById(R.id.scan);
        scan_button.setVisibility(View.VISIBLE);
        
        scan_button=(ImageView)findViewById(R.id.scan);
        scan_button.setVisibility(View.VISIBLE);
        scan_button.setOnClickListener(mScan);
        
        animLeft = AnimationUtils.loadAnimation(this , R.anim.pull_in_left);
        animRight = AnimationUtils.loadAnimation(this , R.anim.push_out_right);
        
        // Hides the scan button once it has slid out; scanSlideIn makes it visible again.
        animRight.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				scan_button.setVisibility(View.GONE);
				
			}
		});

        // The first touch on the list slides the scan button out of view. Returning false leaves
        // the event to the ListView, so scrolling and item clicks still work.
        mListView.setOnTouchListener(new View.OnTouchListener() { 
            @Override 
            public boolean onTouch(View v, MotionEvent e) { 
                switch (e.getAction()) { 
                case MotionEvent.ACTION_DOWN: 
                	if(scan_button.getVisibility()==View.VISIBLE)
                		scan_button.startAnimation(animRight);                    	
                    break; 
                case MotionEvent.ACTION_MOVE: 
                 
                     break; 
                	
                case MotionEvent.ACTION_UP: 
                	
                     break; 
                }
                return false;
            }
        }); 

        // With a connection, a tap opens ShopDetail for the tapped shop; system message rows
        // (loading or error placeholders) open nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	if(Utility.isInternetOn(ShopActivity.this)){
            		Shop s = mAdapter.getItems().get(position);
            		Intent intent = new Intent(ShopActivity.this, ShopDetail.class);
            		intent.putExtra(Shop.class.getName(), s);
            		if(!s.hasSystemMessage()){
            			slideUptWithoutFinish(intent);
            		}
            	}else{
            		// Without a connection, an error row goes on top of a copy of the rows. It is
            		// inserted if the top row is a real shop, so the shops stay visible below it.
            		// It replaces the top row if that row is a loading or error row.
            		Shop tmp = new Shop();
            		tmp.setHasError(true);
            		tmp.setC2name("Nessuna Connessione Internet");
            		List<Shop> allDeviceItemsList = new ArrayList<Shop>(mAdapter.getItems());
            		if(!allDeviceItemsList.get(0).hasSystemMessage()) {
            			allDeviceItemsList.add(0,tmp);
            		} else if(allDeviceItemsList.get(0).isLoading() || allDeviceItemsList.get(0).hasError()) {
            			allDeviceItemsList.set(0,tmp);
            		}
            		mAdapter = new ShopListAdapter(ShopActivity.this, R.layout.shop_row, allDeviceItemsList,itemHeight);
            		mListView.setAdapter(mAdapter);
            	}
            }
        });
        
        // Computed before refresh() so loads and filtering build adapters with this height.
        itemHeight = Integer.valueOf(Utility.getDisplaySize(this).split("x")[1])/10;
        
        // First load; its result arrives in OnShopItemsLoadFinish.
        refresh();

		// One receiver handles four actions (see MyReceiver); it is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(com.telvinia.TelviNia.utils.Constants.RegisterBroadCastFilter);
		IntentFilter filter1 = new IntentFilter(com.telvinia.TelviNia.utils.Constants.ShopBroadCastFilter);
		IntentFilter filter2 = new IntentFilter(com.telvinia.TelviNia.utils.Constants.addBolliniBroadCastFilter);
		IntentFilter filter3 = new IntentFilter(com.telvinia.TelviNia.utils.Constants.synchroBroadCastFilter);
		receiver = new MyReceiver();
		this.registerReceiver(receiver, filter);
		this.registerReceiver(receiver, filter1);
		this.registerReceiver(receiver, filter2);
		this.registerReceiver(receiver, filter3);
		
		mCategorySpinner = (AbstractWheel) findViewById(R.id.category_spinner);
		mCategorySpinner.setCyclic(true);
		// Must run before any listener reads categoryChoices or currentCategoryFilter.
		updateFilterCategoryChoices();
		
		mCategorySpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Utility.showRedToastMessage(thisActivity, wheelErrorMessage);
			}
		});
		
		// Intermediate values during a drag are ignored; onScrollingFinished reads the final
		// position.
		mCategorySpinner.addChangingListener(new OnWheelChangedListener() {
			

			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				if(!scrolling){
					currentCategoryFilter = newValue;
				}
			}

		});
		
        mCategorySpinner.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
				scrolling = true;
			}
			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				scrolling = false;
				// A drag that ends on the same category as before shows the drag hint toast
				// instead of silently doing nothing.
				if(currentCategoryFilter == (wheel.getCurrentItem() % categoryChoices.size())){
					Utility.showRedToastMessage(thisActivity, wheelErrorMessage);
				}				
				
				// The wheel position is reduced modulo the choice count before it is used as an
				// index.
				currentCategoryFilter= ( wheel.getCurrentItem() % categoryChoices.size());

				// Selecting all categories cancels any pending category event and sends none.
				if(categoryChoices.get(currentCategoryFilter).getString().equals(ALL_CATEGORY)){
	
					mHandler.removeMessages(MESSAGE_FILTER_CATEGORY_CHANGED);
					controlFooterViewVisibility();
				}else{
					
					mHandler.removeMessages(MESSAGE_FILTER_CATEGORY_CHANGED);
					String what;
					// The event label is "pj" for Placejam_WiFi, otherwise the category index
					// without the ALL entry; wheel item 4 gives "3".
					if (Constants.CategoriaNegozi.getCategory(currentCategoryFilter-1).equals(Constants.CategoriaNegozi.Placejam_WiFi)){
						what ="pj";
					} else {
						what = String.valueOf((wheel.getCurrentItem() %categoryChoices.size())-1);
					}
					controlFooterViewVisibility();
					// Replaces any pending category event, so only the selection held for
					// mWaitingTime is sent.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_FILTER_CATEGORY_CHANGED,what), mWaitingTime);
				}
				// Refilters the stored list locally without a new load.
				new FilterTask().execute();
			}
		});
	
	
        mCategorySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Utility.showRedToastMessage(thisActivity, wheelErrorMessage);
            }
        });
        
        

	
		mCardSpinner = (AbstractWheel) findViewById(R.id.card_spinner);
			mCardSpinner.setCyclic(true);
			// Must run before any listener reads cardChoices, userCardsFilter or
			// currentCardFilter.
			updateFilterCardChoices();
			
			mCardSpinner.addChangingListener(new OnWheelChangedListener() {
				
				@Override
				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					if(!scrolling){
						currentCardFilter=newValue;
					}
				}
			});
			
			mCardSpinner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Utility.showRedToastMessage(thisActivity, wheelErrorMessage);
				}
			});
			
			mCardSpinner.addScrollingListener(new OnWheelScrollListener() {
				@Override
				public void onScrollingStarted(AbstractWheel wheel) {
					scrolling = true;
				}
				@Override
				public void onScrollingFinished(AbstractWheel wheel) {
					scrolling = false;
					// Same pattern as the category wheel: the same position shows the hint, and
					// the index is reduced modulo the choice count.
					if(currentCardFilter == (wheel.getCurrentItem() % cardChoices.size())){
						Utility.showRedToastMessage(thisActivity, wheelErrorMessage);
					}
					currentCardFilter= (wheel.getCurrentItem() % cardChoices.size());
					//controllare se e' necessario fare un altra chiamata connessione
					controlFooterViewVisibility();
					// MY_CARDS and ALL_CARDS cancel any pending card event. A specific card
					// schedules an event carrying its id, which is valid because only those two
					// choices lack an entry in userCardsFilter.
					if(cardChoices.get(currentCardFilter).getString().equals(ALL_CARDS)||cardChoices.get(currentCardFilter).getString().equals(MY_CARDS)){
						mHandler.removeMessages(MESSAGE_FILTER_CARD_CHANGED);
					}else{
						mHandler.removeMessages(MESSAGE_FILTER_CARD_CHANGED);
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_FILTER_CARD_CHANGED,userCardsFilter[currentCardFilter].getId()), mWaitingTime);
					}
					new FilterTask().execute();
				}
			});
			
			
			
			// ----Autocomplete address
			mSearchAddress = (DelayAutoCompleteTextView) findViewById(R.id.search_address);
			// Suggestions are requested only after eight characters.
			mSearchAddress.setThreshold(8);
			adapter = new AddressesAutoCompleteAdapter(this,this);
			mSearchAddress.setAdapter(adapter);
			mSearchAddress.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
			mSearchAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					AddressItem item = adapter.getItem(position);
					// Detaching the adapter before analyseAdressResult writes the chosen address
					// into the field keeps that text change from starting a new lookup; a fresh
					// adapter is attached afterwards.
					mSearchAddress.setAdapter(null);
					mSearchAddress.setThreshold(8);
					mSearchAddress.setAutoCompleteDelay(4000);
					analyseAdressResult(item);
					// ricostruisco
					adapter = new AddressesAutoCompleteAdapter(ShopActivity.this,ShopActivity.this);
					mSearchAddress.setAdapter(adapter);
					}
				});
			mSearchAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        	@Override
	        	public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {		        	
	        	    // The search key sends statistics, then runs AddressesProtocol.autocomplete on
	        	    // a background thread. The adapter is swapped and the dropdown shown back on
	        	    // the UI thread. Every editor action returns true, so each one is consumed.
	        	    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	        	    	Utility.SendSearchStatistics(thisActivity, v.getText().toString().trim());
	        	    	
	    		        Thread trd= new Thread(new Runnable() {
	    		        		@Override
	    		        		public void run() {
	    		        			final AddressesProtocol protocol=new AddressesProtocol(thisActivity,100);
    		        				final ArrayList<AddressItem> results=protocol.autocomplete(v.getText().toString().trim());
    		        				runOnUiThread(new Runnable() {
		        							@Override
		        							public void run() {
		        								adapter = null;
												adapter = new AddressesAutoCompleteAdapter(ShopActivity.this, results,ShopActivity.this);
		        		                    	mSearchAddress.setAdapter(adapter);
		        		                    	mSearchAddress.showDropDown();
		        							}
		        						});
	    		        		}
	    		        	});
	    		        trd.start();	        	    	
	            }
	            return true;
	            }
	       });
	        
			mSearchAddress.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					// Typing restores the eight-character threshold and recreates the adapter if
					// the search key path cleared it. Deleting sets the threshold to 1000, which
					// in practice stops suggestions; going from 8 characters to 7 with backspace
					// hides them.
					if( s.length() > lastLenght){
						lastLenght = s.length();
						mSearchAddress.setThreshold(8);
						if(adapter == null){
							adapter = new AddressesAutoCompleteAdapter(ShopActivity.this,ShopActivity.this);
							mSearchAddress.setAdapter(adapter);
						}
					}else{
						lastLenght = s.length();
						mSearchAddress.setThreshold(1000);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}
				@Override
				public void afterTextChanged(Editable w) {
					{
						{
							// An emptied field resets the search state through SearchImageOff and
							// lowers the threshold to four characters.
							if(w.toString().length()==0){			        					 
			        			 SearchImageOff();
			        			 mSearchAddress.setThreshold(4);
								 adapter = new AddressesAutoCompleteAdapter(ShopActivity.this,ShopActivity.this);
								 mSearchAddress.setAdapter(adapter);
			        		}        					
						}
					}
	}
});
	}
	
	@Override
	public void analyseAdressResult(AddressItem item){
		hideKeyboard();	
		lastLenght = item.getFormatted_address().length();
		searched_gps=item.getGps();
		mSearchAddress.setText(item.getFormatted_address());
		
		// ROOFTOP and RANGE_INTERPOLATED results search directly. APPROXIMATE results search only
		// when not a partial match; a partial match shows an alert and clears the field.
		// GEOMETRIC_CENTER warns with a toast and still searches. Any other location type does
		// nothing.
		if(item.getLocation_type().equals("ROOFTOP") || item.getLocation_type().equals("RANGE_INTERPOLATED")){
			launchShopResearch(searched_gps);
		}else{
			if(item.getLocation_type().equals("APPROXIMATE") && !item.getPartial_match()){
				launchShopResearch(searched_gps);
			}else{
				if(item.getLocation_type().equals("APPROXIMATE") && item.getPartial_match()){
				Alert a = new Alert(thisActivity, "Ricerca indirizzo", "Indirizzo errato", "Ok");
				a.show();
				 mSearchAddress.setText("");
				}else{
					if(item.getLocation_type().equals("GEOMETRIC_CENTER")){
						Utility.showLongRedToastMessage(thisActivity, "Indirizzo approssimato");

						launchShopResearch(searched_gps);
					}
				}
			}
			
		}
	}
/**
 * Shows the footer when the category is Placejam_WiFi or a specific card is selected, and removes
 * it otherwise.
 */
protected void controlFooterViewVisibility() {

		boolean show = false;
		// The check against 0 comes first so that getCategory is never asked for index -1.
		if(currentCategoryFilter != 0 && Constants.CategoriaNegozi.getCategory(currentCategoryFilter-1).equals(Constants.CategoriaNegozi.Placejam_WiFi))
			show = true;

		if(cardChoices.get(currentCardFilter).getString().equals(ALL_CARDS)||cardChoices.get(currentCardFilter).getString().equals(MY_CARDS)){
		}else{
			show = true;
		}
			
		if(show){
			showFooterView();
		}else{
			removeFooterView();
		}
	}

/**
 * Shows the search line when it is hidden; otherwise returns to the filter line.
 */
protected void filterSearchToggleView() {
	if(search_line.getVisibility()==View.GONE){
    	filter_line.setVisibility(View.GONE);
    	search_line.setVisibility(View.VISIBLE);
		Handler h=new Handler();
		
		h.postDelayed(new Runnable() {
	            public void run() {
	            }
	        }, 500);
	}else{
		showFilterLine();
	}
}

private void showFilterLine() {
	search_line.setVisibility(View.GONE);
	filter_line.setVisibility(View.VISIBLE);	
}

public void hideKeyboard(){
	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	// check if no view has focus:
	View v = getCurrentFocus();
	// With nothing focused there is no window token to pass, so the keyboard is left as is.
	if (v == null) {
	  return;
	}
	inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
}

  protected void doMyAddressSearch(String trim) {
	}
  
  /**
   * Metodo per la generazione delle categorie di negozi nel filtro
   */
  private  void updateFilterCategoryChoices() {
	// Inserts ALL_CATEGORY at index 0, which shifts every category up by one, and resets the
	// selection to it.
	userCategoryFilter= Constants.CategoriaNegozi.getCategoryList();  
	categoryChoices= com.telvinia.TelviNia.utils.Constants.CategoriaNegozi.getColoredStringsList();
    ColoredString all= new ColoredString(ALL_CATEGORY,Utility.hex2Rgb("#333333"));
  	categoryChoices.add(0,all);
  	CategorySpinnerAdapter = new ColoredArrayWheelAdapter(this, categoryChoices);
	CategorySpinnerAdapter.setItemResource(R.layout.wheel_text_centered);
	CategorySpinnerAdapter.setItemTextResource(R.id.text);
	CategorySpinnerAdapter.setItemBackgroundResource(R.id.background);
	CategorySpinnerAdapter.setTextColor(getResources().getColor(R.color.white));
	mCategorySpinner.setViewAdapter(CategorySpinnerAdapter);
	mCategorySpinner.setCurrentItem(0);
	currentCategoryFilter=0;
	
  }
  
  /**
   * Metodo per la generazione delle carte nel filtro
   */
  private void updateFilterCardChoices() {
	   // Adds one choice per user card, coloured from the card's background hex, then MY_CARDS and
	   // ALL_CARDS last. With 3 cards, indices 0 to 2 are cards, 3 is MY_CARDS, and 4 is ALL_CARDS
	   // and becomes the selection.
	   userCardsFilter = com.telvinia.TelviNia.utils.Utility.getUserCardsList(this);
		cardChoices = new ArrayList<ColoredString>();
		for(int i=0;i<userCardsFilter.length;i++){
			 ColoredString tmp= new ColoredString(userCardsFilter[i].getTitle(),Utility.hex2Rgb("#"+userCardsFilter[i].getBack()));
			 cardChoices.add(tmp);
		}
		ColoredString tmp= new ColoredString(MY_CARDS,Utility.hex2Rgb("#333333"));
		cardChoices.add(tmp);
		ColoredString tmp1= new ColoredString(ALL_CARDS,Utility.hex2Rgb("#333333"));
		cardChoices.add(tmp1);
		CardSpinnerAdapter = new ColoredArrayWheelAdapter(thisActivity, cardChoices);
		CardSpinnerAdapter.setItemResource(R.layout.wheel_text_centered);
		CardSpinnerAdapter.setItemTextResource(R.id.text);
		CardSpinnerAdapter.setItemBackgroundResource(R.id.background);
		mCardSpinner.setViewAdapter(CardSpinnerAdapter);
		mCardSpinner.setCurrentItem(cardChoices.size()-1);
		currentCardFilter=cardChoices.size()-1;

	
}
  
public void showFooterView(){
	// Removing first keeps repeated calls from adding the footer more than once.
	mListView.removeFooterView(footerView);
	mListView.addFooterView(footerView);
}

public void removeFooterView(){
	mListView.removeFooterView(footerView);
}

/**
   * Metodo per aggiornamento lista negozi
   * */

  protected List<Shop> updateShopList() {
	// Runs on the FilterTask worker thread and reads the activity fields directly. A list holding
	// only a system message counts as empty, so FilterTask shows its "no shops" row.
	List<Shop> shops = mShopFilterList;
    if(shops==null || isShopListEmpty()){
    	return  new ArrayList<Shop>();
    }
      
    if(!categoryChoices.get(currentCategoryFilter).getString().equals(ALL_CATEGORY)){
    	List<Shop> tmpShops = new ArrayList<Shop>();
   	 	// Placejam_WiFi keeps shops whose C2eternal is "_pj"; other categories keep shops whose
   	 	// numeric C2typeid equals the category ordinal. If getCategory returns null, the result is
   	 	// empty.
   	 	Constants.CategoriaNegozi catFiler = Constants.CategoriaNegozi.getCategory(currentCategoryFilter-1);
   	 	if(catFiler!= null){
			 for(Shop shop:shops){
				 if (catFiler.equals(Constants.CategoriaNegozi.Placejam_WiFi)){
					 if(shop.getC2eternal().equals("_pj")){
						 tmpShops.add(shop);
					 }
				 }else{
					 if(Integer.valueOf(shop.getC2typeid())==catFiler.ordinal()){
						 tmpShops.add(shop);
					 }
				 }
			 }
   	 	}
		 //lista separata senza elementi che non hanno verificato if
		shops=tmpShops;
    }
    
    if(!cardChoices.get(currentCardFilter).getString().equals(ALL_CARDS)){
			// MY_CARDS keeps shops whose colour differs from the gray resource colour.
			if(cardChoices.get(currentCardFilter).getString().equals(MY_CARDS)){
				List<Shop> tmpShops = new ArrayList<Shop>();
				int color =getResources().getColor(R.color.gray);
				for(int i=0; i<shops.size() ; i++){ 
					if( shops.get(i).getShopColor() != color){
						tmpShops.add(shops.get(i));
					}
				}
				shops=tmpShops;
			}else{
			    List<Shop> tmpShops = new ArrayList<Shop>();
			    CardItem cardFilter = userCardsFilter[currentCardFilter];
				for(int i=0; i<shops.size() ; i++){
					// C2card is a comma-separated id list, and matching is exact per element: with
					// "12,7,30", card "7" matches but card "70" does not.
					String[] a = shops.get(i).getC2card().split(",");
					 List<String> CardList = new ArrayList<String>(Arrays.asList(a));
					if(CardList.contains(cardFilter.getId()))  
						tmpShops.add(shops.get(i));	
				}
				shops=tmpShops;
				
			}
	}
    return shops;
	}
  
  private boolean isShopListEmpty() {
	return mShopFilterList.size()==1 && mShopFilterList.get(0).hasSystemMessage();
	
}

@Override
	public void onDestroy(){
		super.onDestroy();
		// Undoes the registration done in onCreate, then closes the shared database instance.
		unregisterReceiver(receiver);
		MyDb.getInstance( thisActivity ).close();
	}
	
	private void refresh() {
		mShopLoader.start(true);
	}

	/**
	 * Quando la callback asincrona di ShopLoader ritorna una lista di Shop
	 * la lista viene applicata all adapter delle listview
	 */

	@Override
	public void OnShopItemsLoadFinish(ArrayList<Shop> allDeviceItemsList) {
        List<Shop> shops = null;
		// Normal loads start from the rows on screen, and searches start from nothing and clear
		// the flag.
		if(!Searching )
			 shops = new ArrayList<Shop>(mAdapter.getItems());
		else
			{
			shops  = new ArrayList<Shop>();
			Searching = false;
			}
		if(!shops.isEmpty()){
			// A result that is only a system message does not hide existing shops. It goes on top
			// of a real shop row, replaces a loading or error row, and any other top row is kept.
			// Any other result replaces the list.
			if(allDeviceItemsList.size()==1 && allDeviceItemsList.get(0).hasSystemMessage()){
	            if(!shops.get(0).hasSystemMessage()) {
	            	shops.add(0,allDeviceItemsList.get(0));
	            } else if(shops.get(0).isLoading() || shops.get(0).hasError()) {
	            	shops.set(0,allDeviceItemsList.get(0));
	            }
			}else{
				shops = allDeviceItemsList;
			}
		}else{
			shops = allDeviceItemsList;
		}
    	
    	mAdapter = new ShopListAdapter(ShopActivity.this, R.layout.shop_row, shops,itemHeight);
    	mListView.setAdapter(mAdapter);
    	// Stores the unfiltered result for later FilterTask runs.
    	mShopFilterList  = shops;

    	
    	// A lone system message needs no filtering, so the spinner is stopped here; otherwise
    	// FilterTask applies the wheels and stops the spinner.
    	if(shops.size()==1 && shops.get(0).hasSystemMessage()){
            if(SwipeRefresh){
                mSwipeRefreshLayout.setRefreshing(false);
                SwipeRefresh = false;
            }
    	}else{
    		new FilterTask().execute();
    	}
    	
	}
		
	/**
	 * Register requests redirect to registration. Shop or bollini changes rebuild both wheels
	 * (resetting them to all categories and ALL_CARDS) and refilter. Synchronisation shows a
	 * notification.
	 */
	public class MyReceiver extends BroadcastReceiver{
	  		@Override
			public void onReceive(Context context, Intent intent) {
	  			if(intent.getAction().equals(com.telvinia.TelviNia.utils.Constants.RegisterBroadCastFilter )){
	  				Utility.redirect2Register(ShopActivity.this);
	  			}else if(intent.getAction().equals(com.telvinia.TelviNia.utils.Constants.ShopBroadCastFilter) || intent.getAction().equals(com.telvinia.TelviNia.utils.Constants.addBolliniBroadCastFilter)){
	  				updateFilterCardChoices();
	  				updateFilterCategoryChoices();
	  				controlFooterViewVisibility();
	  				new FilterTask().execute();
	  				}
	  			else if(intent.getAction().equals(com.telvinia.TelviNia.utils.Constants.synchroBroadCastFilter)){
	  				Utility.showNotification();
	  			} 
	  		}
		};
			
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the scan started by mScan.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
		String contents = intent.getStringExtra("SCAN_RESULT");
		String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
		Intent CardEdit= new Intent();
		CardEdit.putExtra("bar_code", contents);
		CardEdit.putExtra("format", format);
		CardEdit.putExtra("new", true);
		CardEdit.setClass(this, CardEditActivity.class);

		// Non-QR codes open CardEditActivity as a new card with the scanned code and format. QR
		// codes starting with the fixed link prefix go to LINKDispatcher as a URI; other QR codes
		// must pass isBarCodeValid first.
		if(!format.equals("QR_CODE")){
			startActivity(CardEdit);
		}
		else{
			if(contents.contains("http://www.deal-links.example/act?")){
				Intent i = new Intent();
				i.setData(Uri.parse(contents));
				i.setClass(this, LINKDispatcher.class);
				startActivity(i);
			}
			else if(!Utility.isBarCodeValid(contents)){
				 String title = "Attenzione";
				 String message = "Non ci sembra un codice valido.";
				 String okLis = "OK";
				 Alert a = new Alert(this, title, message, okLis);
				 a.show();
			}
			else
				startActivity(CardEdit);

		}
			} else if (resultCode == Activity.RESULT_CANCELED) {
		Log.i("App", "Scan unsuccessful");
			}
		}
	}

	public View.OnClickListener mScan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PackageManager pm = getPackageManager();
		    // Without a camera, or without an app that handles the scan intent
		    // (ActivityNotFoundException), the user gets the same alert.
		    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		    	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		    	intent.putExtra("SCAN_MODE", "SCAN_MODE");
		    	try {
		    		startActivityForResult(intent, 0);
		    	} catch (ActivityNotFoundException e) {
		    		Alert a = new Alert(ShopActivity.this, "Attenzione", "Non puoi usare questa funzione su questo dispositivo.", "OK");
		    		a.show();
		    	}
			} else {
				String title = "Attenzione";
				String message = "Non puoi usare questa funzione su questo dispositivo.";
				String okLis = "OK";
				Alert a = new Alert(ShopActivity.this, title, message, okLis);
				a.show();
			}
		}
	};	  
	
	@Override
	@SuppressLint("NewApi") 
	public void onResume(){
		super.onResume();
		// Registers this activity as current and starts NFC; Alerts registration and NFC are
		// reversed in onPause.
		com.telvinia.TelviNia.App.setCurrentActivity(this);
		mNFCListManager.startNfcAdapter();
		Alerts.unregister(thisActivity);
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Alerts.register(thisActivity);
		mNFCListManager.stopNfcAdapter();
		AppEventsLogger.deactivateApp(this);
	}
	
@Override
public void scanSlideIn() {
	scan_button.setVisibility(View.VISIBLE);
	
}

public void slideToRight(View view,final View v) {
    // The view slides right by its own width over 500 ms and is set GONE at once. setFillAfter
    // keeps the end position, and v becomes visible when the animation ends.
    TranslateAnimation animate = new TranslateAnimation(0,view.getWidth(),0,0);
    animate.setDuration(500);
    animate.setFillAfter(true);
    animate.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			v.setVisibility(View.VISIBLE);
			
		}
	});
    view.startAnimation(animate);
    view.setVisibility(View.GONE);
}


public void slideToLeft(View view,final View v) {
    // Same as slideToRight, moving the view to the left.
    TranslateAnimation  animate = new TranslateAnimation(0,-view.getWidth(),0,0);
    animate.setDuration(500);
    animate.setFillAfter(true);
    view.startAnimation(animate);
    animate.setAnimationListener(new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			v.setVisibility(View.VISIBLE);
			
		}
	});
    view.setVisibility(View.GONE);
}
public static Activity getContext() {
	return staticContext;
}

public void launchShopResearch(String gps){
	// Searching makes the result replace the list; the loader built around the given GPS position
	// also becomes mShopLoader.
	SearchImageOn();
	Searching =true;
	if(mSwipeRefreshLayout!=null){
    	mSwipeRefreshLayout.setRefreshing(true);
    	SwipeRefresh = true;
	}
	ShopLoader loader = new ShopLoader(ShopActivity.this, ShopActivity.this,gps);
	mShopLoader=loader;
	loader.start(true);
}

private void SearchImageOn() {
			search_button.setImageResource(R.drawable.bt_search_on);
		}

private void SearchImageOff() {
			// Resets every piece of address-search state: the loader without a position, the text,
			// the keyboard, the icon and searched_gps.
			mShopLoader= new ShopLoader(thisActivity,thisActivity); 
	        mSearchAddress.getText().clear();
	        hideKeyboard();
	        search_button.setImageResource(R.drawable.bt_search);
	        searched_gps=null;
}

/**
 * FilterTask permette di "filtrare" la lista:
 * i filtri restringono la lista ai negozi della categoria e della carta selezionate
 */

	 private class FilterTask extends AsyncTask<String, String, String> {
	        private List<Shop> shops;

	        @Override
	        protected void onPreExecute() {
	            if(!SwipeRefresh){
	      	 	    	mSwipeRefreshLayout.setRefreshing(true);
	        	   SwipeRefresh = true;
	            }
	        }

	        @Override
	        protected String doInBackground(String... arg0) {
	            // shops is written here and read in onPostExecute, which AsyncTask runs after this
	            // returns.
	            shops = updateShopList();
	            return "";
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            // An empty result gets a single error row, so the list shows a message instead of
	            // nothing.
	            if(shops.isEmpty()){
	                Shop tmp = new Shop();
	                tmp.setHasError(true);
	                tmp.setC2name("Non ci sono negozi ");
	                shops.add(tmp);
	            }
        		mAdapter = new ShopListAdapter(ShopActivity.this, R.layout.shop_row, shops,itemHeight);
	            mListView.setAdapter(mAdapter);
	            if(SwipeRefresh){
	               mSwipeRefreshLayout.setRefreshing(false);
	               SwipeRefresh = false;;

	            }
	        }

	        @Override
	        protected void onCancelled() {
	        }

	 }

	/**
	 * Runs on the thread that creates the activity. The two filter messages send a usage event
	 * whose name ends with the message payload, and the payload is a category label or a card id.
	 */
	private final Handler mHandler = new Handler() {
		@Override
	    public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_DONT_CLOSE) {
				mCloasingAppCount--;
	        } else if (msg.what == MESSAGE_FILTER_CATEGORY_CHANGED) {
	        	String url =Constants.LINK_UsoApp + "so=android"+"&event=FilterCateg_"+msg.obj;
				new AsyncHttpRequest().execute(url);
	        	
	        }else if (msg.what == MESSAGE_FILTER_CARD_CHANGED) {
	        	String url =Constants.LINK_UsoApp + "so=android"+"&event=FilterCard_"+msg.obj;
				new AsyncHttpRequest().execute(url);
	        }
		}

	};

	
}
