/*
 * Shows one shop's detail screen: a header with name, discount, travel time, promo carousel or
 * single promo image and weekday markers, a list of accepted cards, and a footer of contact and
 * action buttons. onCreate builds the views and starts ShopDetailLoader, from either a link string
 * or a Shop extra in the intent; everything else is filled in when OnShopDetailLoadFinish delivers
 * the result, which calls init() and then LoadAcceptedCard(). A Handler reposts VP_MESSAGE to
 * advance the promo pager on a timer. The subscribe button's label is its only state, and
 * registration results come back through the finish* callbacks and onActivityResult. A receiver
 * registered in onResume and removed in onPause reloads the shop on some broadcasts.
 */
package com.telvinia.TelviNia.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.App;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.adapters.ImageSlideAdapter;
import com.telvinia.TelviNia.adapters.JazzyCardViewPagerAdapter;
import com.telvinia.TelviNia.adapters.ShopDetailListAdapter;
import com.telvinia.TelviNia.adapters.StampAdapter;
import com.telvinia.TelviNia.fragments.RiscattoDialogFragment;
import com.telvinia.TelviNia.fragments.UnsubscribeShopDialogFragment;
import com.telvinia.TelviNia.fragments.UsaCreditiDialogFragment;
import com.telvinia.TelviNia.model.Promo;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.model.ShopCardItem;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.Alerts;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.IscriviNegozio;
import com.telvinia.TelviNia.utils.ShopDetailLoader;
import com.telvinia.TelviNia.utils.Utility;
import com.telvinia.TelviNia.utils.idm.ImageCacheListener;
import com.telvinia.TelviNia.utils.idm.ImageInfo;
import com.telvinia.TelviNia.utils.idm.RemoteImageCache;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import it.willycode.slidingactivities.SlidingActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetail extends SlidingActivity implements ShopDetailLoader.OnShopDetailLoadFinishListener, IscriviNegozio.finishListener,
		StampAdapter.StampClickListener, RiscattoDialogFragment.RiscattoFinishListener, JazzyCardViewPagerAdapter.fullScreenListener,
		UsaCreditiDialogFragment.UsaCreditiFinishListener {

	/**
	 * Milliseconds between automatic promo page advances, and the wait after a user touches the
	 * pager: 10000 ms is 10 seconds.
	 */
	private static final long ANIM_VIEWPAGER_DELAY = 10000;
	/**
	 * Delay before the first automatic advance once init() has set up a multi-promo pager.
	 */
	private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 500;

	// Height/width ratio of the promo image
	private static final float IMG_FACTOR = 0.5135135F;

	/**
	 * Vibration length in milliseconds; vibrate() turns it into the pattern {0, 20}, meaning start
	 * at once and vibrate for 20 ms.
	 */
	private static final int VIBRATE_DURATION = 20;

	/**
	 * The header and footer views are added to this list, so the shop info, the cards and the
	 * buttons all scroll as one list.
	 */
	ListView mListView;

	ShopDetailListAdapter mAdapter;
	/**
	 * Accepted cards from the most recent load; replaced on every load just before
	 * LoadAcceptedCard() builds a new adapter around it.
	 */
	ArrayList<ShopCardItem> mItems;
	/**
	 * Created once in onCreate and restarted with start(true) after refreshes and on the reload
	 * broadcasts; each run ends in OnShopDetailLoadFinish.
	 */
	ShopDetailLoader mShopDetailLoader;

	private View header;
	private View footer;

	private TextView shopName;
	private TextView promotext;
	private TextView discount;
	private ImageView shop_icon;
	private TextView distance;
	/**
	 * Assigned twice in onCreate, first to a header text view and then to a footer one; only the
	 * footer view stays referenced.
	 */
	private TextView UlterioriInformazioni;
	private ImageView oneImage;
	private RelativeLayout oneImageLayout;
	private Typeface HeldustryFTRegular;
	private Typeface HeldustryFTBlack;

	private ProgressBar progress;

	private Button map_button;
	private Button pj_button;
	private Button reg_button;
	private Button phone_button;
	private Button web_button;
	private Button mail_button;
	private Button fb_button;
	private Button twit_button;
	private Button google_button;

	private TextView monday;
	private TextView tuesday;
	private TextView wednesday;
	private TextView thursday;
	private TextView friday;
	private TextView saturday;
	private TextView sunday;

	/**
	 * Subscribe label; the reg_button click handler compares the current label with this value to
	 * choose between subscribing and unsubscribing, so the two labels must stay distinct.
	 */
	private CharSequence reg_text;
	private CharSequence not_reg_text;

	/**
	 * A new receiver is created in every onResume and unregistered in the matching onPause.
	 */
	private MyReceiver receiver;

	private ImageSlideAdapter adapter;
	private JazzyViewPager viewPager;
	private boolean stopSliding;
	private ProgressBar mProgressBar;

	private ImageView distance_icon;

	private ImageButton leftMenuButton;

	private String actualCompressedTxt;

	private String actualFullTxt;

	/**
	 * Static, so it is shared by every instance for the life of the process; it holds promo ids
	 * whose expand event was already sent, so each id is reported at most once per process.
	 */
	protected static final ArrayList<String> STATISTICHE_MANDATE = new ArrayList<String>();

	/**
	 * The activity itself typed as FragmentActivity; used for the support fragment manager and as
	 * the Context inside listeners.
	 */
	private FragmentActivity ctx;

	private Runnable animateViewPager;

	/**
	 * Null until runnable() runs for a shop with two or more promos; the touch listener and
	 * onDestroy check for null before using it.
	 */
	private Handler handler;

	/**
	 * What-code of the self-reposting auto-slide message; removeMessages(VP_MESSAGE) is how the
	 * loop is cancelled or restarted.
	 */
	protected static final int VP_MESSAGE = 0;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide how to
	 * relabel reg_button or handle a scan.
	 */
	private static final int REQUEST_REGISTER = 0;

	private static final int REQUEST_DEREGISTER = 1;

	private static final int SCAN_REQUEST = 2;

	private AlphaInAnimationAdapter alphaInAnimationAdapter;

	/**
	 * Link of the promo on the current pager page; set in init() for the first promo and on every
	 * page selection, and opened by promoSecondClick().
	 */
	private String promoLinkClicked;

	/**
	 * Id of the promo the user is interacting with; set in init() for the first promo and again
	 * inside the page's click listener at click time.
	 */
	private String promoIdClicked;

	/**
	 * Built in onCreate but attached to the pager only in init(), and only when the shop has more
	 * than one promo.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Shop passed in the intent; it is null when the screen is opened from a link, and
	 * OnShopDetailLoadFinish then fills it from the loaded data before init() uses it.
	 */
	private Shop mShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop_detailv2);

		ctx = this;

		mListView = (ListView) findViewById(R.id.cardslistview);

		progress = (ProgressBar) findViewById(R.id.loading);
		// Hidden here and shown again just before the loader starts, so it is visible only while a
		// load is running.
		progress.setVisibility(View.INVISIBLE);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent and added as a list header before any adapter is set, which
		// older Android versions require for addHeaderView.
		header = mInflater.inflate(R.layout.shop_detail_headerv2, null);
		mListView.addHeaderView(header);

		footer = mInflater.inflate(R.layout.shop_detail_footer, null);
		mListView.addFooterView(footer);

		// Fonts must be loaded before the setHeldustryFont* calls below, which apply these fields.
		HeldustryFTRegular = Typeface.createFromAsset(getAssets(), "HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(getAssets(), "HeldustryFTBlack.ttf");

		shop_icon = (ImageView) header.findViewById(R.id.shop_icon);
		shopName = (TextView) header.findViewById(R.id.shop_name);
		discount = (TextView) header.findViewById(R.id.discount);
		distance = (TextView) header.findViewById(R.id.time);
		distance_icon = (ImageView) header.findViewById(R.id.omino);
		promotext = (TextView) header.findViewById(R.id.textOfferta);
		// Temporary listener; init() and onPageSelected replace it with ones that also track the
		// current promo.
		promotext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// First click expands the text, and any later click while expanded opens the promo
				// link.
				if (!PROMO_TEXT_EXTENDED)
					promoFirstClick();
				else
					promoSecondClick();
			}
		});
		monday = (TextView) header.findViewById(R.id.monday);
		tuesday = (TextView) header.findViewById(R.id.tuesday);
		wednesday = (TextView) header.findViewById(R.id.wednesday);
		thursday = (TextView) header.findViewById(R.id.thursday);
		friday = (TextView) header.findViewById(R.id.friday);
		saturday = (TextView) header.findViewById(R.id.saturday);
		sunday = (TextView) header.findViewById(R.id.sunday);
		// Weekday row stays hidden until promoFirstClick() expands the promo text.
		findViewById(R.id.week_day_line).setVisibility(View.GONE);
		oneImage = (ImageView) header.findViewById(R.id.one_image);
		oneImageLayout = (RelativeLayout) header.findViewById(R.id.one_image_layout);
		mProgressBar = (ProgressBar) header.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.INVISIBLE);
		viewPager = (JazzyViewPager) header.findViewById(R.id.pager);
		// Any touch pushes the next automatic advance back by a full ANIM_VIEWPAGER_DELAY;
		// returning false lets the pager still handle the swipe.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Restart the automatic sliding delay after a user touch
				if (handler != null) {
					handler.removeMessages(VP_MESSAGE);
					handler.sendMessageDelayed(handler.obtainMessage(VP_MESSAGE), ANIM_VIEWPAGER_DELAY);
				}
				return false;
			}
		});
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

		UlterioriInformazioni = (TextView) header.findViewById(R.id.textView2);
		setHeldustryFontBlack(UlterioriInformazioni);

		UlterioriInformazioni = (TextView) footer.findViewById(R.id.textView1);
		setHeldustryFontBlack(UlterioriInformazioni);

		map_button = (Button) footer.findViewById(R.id.map_button);
		setHeldustryFontRegular(map_button);
		pj_button = (Button) footer.findViewById(R.id.pj_button);
		pj_button.setText("Qui Wi-Fi gratis.");
		setHeldustryFontRegular(pj_button);

		reg_button = (Button) footer.findViewById(R.id.reg_button);
		setHeldustryFontRegular(reg_button);
		phone_button = (Button) footer.findViewById(R.id.phone_button);
		web_button = (Button) footer.findViewById(R.id.web_button);
		mail_button = (Button) footer.findViewById(R.id.mail_button);
		fb_button = (Button) footer.findViewById(R.id.fb_button);
		twit_button = (Button) footer.findViewById(R.id.twit_button);
		google_button = (Button) footer.findViewById(R.id.google_button);

		// Drawer back button
		LinearLayout bar = (LinearLayout) findViewById(R.id.bar);
		// The bar, the menu button and the back key all close the screen through the same
		// slide-down animation.
		bar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slideDownFinish();
			}
		});
		ImageButton left_menu = (ImageButton) findViewById(R.id.left_menu);
		left_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				slideDownFinish();
			}
		});

		// May be null; see OnShopDetailLoadFinish, which only replaces mShop when it is null.
		mShop = (Shop) getIntent().getSerializableExtra(Shop.class.getName());

		String linkClick = null;
		Intent intent = getIntent();
		if (intent != null) {
			// The link extra is keyed by the LINKDispatcher class name; when it is present the
			// loader works from the link rather than from the Shop object.
			linkClick = intent.getStringExtra(LINKDispatcher.class.getName());
		}
		if (linkClick != null) {
			mShopDetailLoader = new ShopDetailLoader(this, linkClick, this);
		} else {
			mShopDetailLoader = new ShopDetailLoader(this, mShop, this);
		}
		progress.setVisibility(View.VISIBLE);
		// Loading runs in the background; the result arrives in OnShopDetailLoadFinish, where the
		// spinner is hidden again.
		mShopDetailLoader.start(true);

		reg_text = "Iscriviti a questo negozio";
		not_reg_text = "Sei già iscritto al negozio";

		// On each page change this resizes the pager to the new page, updates promoLinkClicked,
		// swaps in the page's text, click listener and weekday markers, and keeps the expanded or
		// collapsed state.
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(final int pos) {
				resizePager(pos);
				// Read straight from mShop without a null check; the listener is attached only
				// when init() found two or more promos.
				final ArrayList<Promo> contents = mShop.getPromoList();

				final Promo promo = contents.get(pos);
				promoLinkClicked = promo.getPromoclicklink();
				if (PROMO_TEXT_EXTENDED) {
					promotext.setMaxLines(30);
					// Read before setText below, so this is the line count of the text still shown
					// from the previous page; minLines only grows, e.g. 5 lines then a 3-line
					// promo keeps the box at 5 lines so it does not shrink while swiping.
					int max = promotext.getLineCount();
					if (max > promotextMinLine) {
						promotextMinLine = max;
						promotext.setMinLines(promotextMinLine);
					}
				} else {
					// Collapsed state: two visible lines, with the minimum reset to match.
					promotext.setMaxLines(2);
					promotextMinLine = 2;
					promotext.setMinLines(promotextMinLine);
				}
				promotext.setText(promo.getPromotxt());
				// The new listener captures this page's promo, so promoIdClicked is set to the
				// page being clicked rather than the one last selected.
				promotext.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						promoIdClicked = promo.getPromoID();
						if (!PROMO_TEXT_EXTENDED)
							promoFirstClick();
						else
							promoSecondClick();
					}
				});
				setWeekDays(promo);
			}
		};
	}

	/**
	 * Minimum visible promo lines; 2 while collapsed, and grows while expanded as shown in
	 * onPageSelected.
	 */
	int promotextMinLine = 2;

	/**
	 * Expands the promo text to at most 30 lines, marks it expanded and shows the weekday row; the
	 * usage event is sent only if this promo id is not already in STATISTICHE_MANDATE.
	 */
	private void promoFirstClick() {
		promotext.setMaxLines(30);
		PROMO_TEXT_EXTENDED = true;
		if (!STATISTICHE_MANDATE.contains(promoIdClicked)) {
			// For a promo id 17 the query tail is so=android&event=ExpandPromo_17, appended to
			// Constants.LINK_UsoApp.
			String l = Constants.LINK_UsoApp + "so=android" + "&event=ExpandPromo_" + promoIdClicked;
			AsyncHttpRequest aHR = new AsyncHttpRequest();
			aHR.execute(l);
			STATISTICHE_MANDATE.add(promoIdClicked);
		}
		findViewById(R.id.week_day_line).setVisibility(View.VISIBLE);
	}

	/**
	 * Logs a promo click with the device position and opens the promo link; with no location
	 * available gps is "0,0", otherwise e.g. 45.1 and 9.2 give "45.1,9.2".
	 */
	private void promoSecondClick() {
		Location mLoc = Utility.setupGPS(this, false);
		String gps;
		if (mLoc == null)
			gps = "0,0";
		else {
			String mLat = Double.toString(mLoc.getLatitude());
			String mLng = Double.toString(mLoc.getLongitude());
			gps = mLat + "," + mLng;
		}
		// Any exception from parsing the link, the request or startActivity is swallowed, so the
		// user gets no feedback; the click request is already sent if only startActivity fails.
		try {
			Uri uri = Uri.parse(promoLinkClicked);
			String l = Constants.LINK_PromoClic + "uuid=" + Utility.LoadUIIDFromDb(this) + "&gps=" + gps + "&promo=" + promoIdClicked;
			AsyncHttpRequest aHR = new AsyncHttpRequest();
			aHR.execute(l);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			startActivity(i);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Finds the page whose tag equals pos, so the slide adapter must tag each page with its
	 * Integer position; if no view matches, the pager keeps its current size.
	 */
	protected void resizePager(int pos) {
		View view = viewPager.findViewWithTag(pos);
		if (view != null) {
			view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			// The pager gets fixed LinearLayout params equal to the page's measured width and
			// height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			viewPager.setLayoutParams(params);
		}
	}

	/**
	 * Replaces the auto-slide handler; each VP_MESSAGE advances one page, wraps from the last page
	 * back to 0 without smooth scroll, and posts the next message 10 s later, e.g. with size 3
	 * pages go 0, 1, 2, 0. It does not send the first message; init() does that.
	 */
	public void runnable(final int size) {

		// Pending messages of the old handler are removed first so two loops never run together.
		if (handler != null)
			handler.removeMessages(VP_MESSAGE);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (viewPager.getCurrentItem() == size - 1) {
					viewPager.setCurrentItem(0);
				} else {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				}
				handler.sendMessageDelayed(handler.obtainMessage(VP_MESSAGE), ANIM_VIEWPAGER_DELAY);
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting loop, which would otherwise keep driving the pager after the
		// activity is gone.
		if (handler != null)
			handler.removeMessages(VP_MESSAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentActivity(this);
		Alerts.unregister(this);
		// The map button disables itself on click; re-enabling it here lets it be used again after
		// returning from the maps screen.
		map_button.setEnabled(true);
		IntentFilter filter = new IntentFilter(Constants.RegisterBroadCastFilter);
		IntentFilter filter1 = new IntentFilter(Constants.addBolliniBroadCastFilter);
		IntentFilter filter2 = new IntentFilter(Constants.synchroBroadCastFilter);
		// One receiver handles three actions; it must be registered here and unregistered in
		// onPause to stay balanced.
		receiver = new MyReceiver();
		registerReceiver(receiver, filter);
		registerReceiver(receiver, filter1);
		registerReceiver(receiver, filter2);
	}

	@Override
	protected void onPause() {
		// Alerts is unregistered while this screen is in front and registered again when it
		// leaves.
		Alerts.register(this);
		super.onPause();
		unregisterReceiver(receiver);
	}

	private void vibrate(long duration) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate once for the given duration
		long[] pattern = { 0, duration };
		// A repeat index of -1 means the pattern plays once.
		vibrator.vibrate(pattern, -1);
	}

	/**
	 * Needs mShop and mItems to be set; the card adapter is wrapped in a fade-in animation
	 * adapter, which needs the list view before it becomes the list's adapter.
	 */
	private void LoadAcceptedCard() {
		mAdapter = new ShopDetailListAdapter(ShopDetail.this, mItems, mListener);
		mAdapter.setShopId(mShop.getC2id());
		alphaInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
		alphaInAnimationAdapter.setAbsListView(mListView);
		alphaInAnimationAdapter.getViewAnimator().setInitialDelayMillis(500);
		mListView.setAdapter(alphaInAnimationAdapter);
		mAdapter.setLimit(1);
	}

	/**
	 * Needs a non-null mShop; called on every load result, so it rebuilds the icons, texts, button
	 * listeners and promo area each time.
	 */
	private void init() {

		// The pj button is shown only when getC2eternal() equals "_pj".
		if (mShop.getC2eternal().equals("_pj")) {
			pj_button.setVisibility(View.VISIBLE);
		} else {
			pj_button.setVisibility(View.GONE);
		}
		String icon;
		// The icon set depends on whether the shop color equals R.color.gray.
		if (mShop.getShopColor() == getResources().getColor(R.color.gray)) {
			icon = Utility.findShopGreyIcon(mShop.getC2typeid());
		} else {
			icon = Utility.findShopIcon(mShop.getC2typeid());
		}

		Resources resources = getResources();
		// The icon name is resolved at runtime; getIdentifier returns 0 when no drawable has that
		// name.
		int resourceId = resources.getIdentifier(icon, "drawable", this.getPackageName());
		shop_icon.setImageResource(resourceId);

		shopName.setText(mShop.getC2name());
		discount.setText("Fino al " + mShop.getC2maxdiscount() + "% di Sconto o cashback");

		// Travel time uses tiers: walking minutes up to 30 shows the walk icon, else biking
		// minutes up to 40 the bike icon, else kilometres up to 25 the bus icon, else the car
		// icon; e.g. 45 walking and 20 biking minutes gives "20 min" with the bike icon.
		if (mShop.getMygps() == null) {
			distance.setText("0 min");
		} else {
			distance.setText(Utility.Dist2Minutes(mShop.getMygps(), mShop.getC2gps()) + " min");
			int dist = Utility.Dist2Minutes(mShop.getMygps(), mShop.getC2gps());
			if (dist <= 30) {
				distance.setText(dist + " min");
				distance_icon.setImageResource(R.drawable.neg_omino);
			} else {
				dist = Utility.Dist2BikeMinutes(mShop.getMygps(), mShop.getC2gps());
				if (dist <= 40) {
					distance.setText(dist + " min");
					distance_icon.setImageResource(R.drawable.neg_bici);
				} else {
					dist = Utility.Dist2Km(mShop.getMygps(), mShop.getC2gps());
					if (dist <= 25) {
						distance.setText(dist + " Km");
						distance_icon.setImageResource(R.drawable.neg_bus);
					} else {
						// Above 99 km the space is dropped, e.g. 120 gives "120Km".
						if (dist <= 99) {
							distance.setText(dist + " Km");
						} else {
							distance.setText(dist + "Km");
						}
						distance_icon.setImageResource(R.drawable.neg_macchina);
					}
				}
			}
		}

		// Button height is a tenth of the second number in the size string, e.g. "720x1280" gives
		// 128 pixels.
		String[] dim = Utility.getDisplaySize(this).split("x");
		int size = Integer.valueOf(dim[1]) / 10;
		map_button.setHeight(size);
		pj_button.setHeight(size);
		reg_button.setHeight(size);

		map_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until onResume re-enables it, so repeated taps do not start the
				// maps screen twice.
				map_button.setEnabled(false);
				String[] loc = Utility.loadLocationFromDb(ShopDetail.this);
				// Origin is the stored location as "lat,lng" and the destination is the shop's gps
				// string; Locale.ENGLISH keeps the format independent of the device locale.
				String gps1 = loc[0] + "," + loc[1];
				String gps2 = mShop.getC2gps();
				String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%s&daddr=%s", gps1, gps2);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(intent);
			}
		});

		pj_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The external-service value is appended right after "ExternalService", e.g. "_pj"
				// and shop id 8 give event=ExternalService_pj_8.
				String url = Constants.LINK_UsoApp + "so=android" + "&event=ExternalService" + mShop.getC2eternal()
						+ "_" + mShop.getC2id();
				AsyncHttpRequest aHR = new AsyncHttpRequest();
				aHR.execute(url);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mylogin.placejam.mobi/"));
				startActivity(browserIntent);
			}
		});

		reg_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label decides the action: the subscribe label starts a subscription, any
				// other label starts the unsubscribe dialog.
				if (reg_button.getText().equals(reg_text)) {
					// On success this local listener switches the button to the subscribed label;
					// on finishER it opens PreferenceActivity with REQUEST_REGISTER, built from
					// the first entry of the "userinfo" array.
					IscriviNegozio.finishListener mlis = new IscriviNegozio.finishListener() {

						@Override
						public void finishOK() {
							reg_button.setText(not_reg_text);
							reg_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_iscriviti_off));
							reg_button.setEnabled(true);
						}

						@Override
						public void finishNO() {
							reg_button.setEnabled(true);
						}

						@Override
						public void finishER(JSONObject json) throws JSONException {
							Intent intent = new Intent();
							intent.setClass(ShopDetail.this, PreferenceActivity.class);
							JSONArray a = json.getJSONArray("userinfo");
							JSONObject o = a.getJSONObject(0);
							intent.putExtra("shopid", mShop.getC2id());
							intent.putExtra("shopname", mShop.getC2name());
							intent.putExtra("usermail", o.getBoolean("usermail"));
							intent.putExtra("usermailadv", o.getBoolean("usermailadv"));
							intent.putExtra("userphone", o.getBoolean("userphone"));
							intent.putExtra("userphoneadv", o.getBoolean("userphoneadv"));
							intent.putExtra("mx", false);
							startActivityForResult(intent, REQUEST_REGISTER);
						}
					};
					IscriviNegozio iscr = new IscriviNegozio(ShopDetail.this, mShop.getC2id(), mShop.getC2name(), true, mlis);
					iscr.execute();
				} else {

					String url = Constants.LINK_UsoApp + "so=android" + "&event=C2newsDeleteForm_" + mShop.getC2id();
					AsyncHttpRequest aHR = new AsyncHttpRequest();
					aHR.execute(url);

					// Any existing "dialog" fragment is removed first so only one is shown, and
					// the transaction goes on the back stack so back dismisses it.
					FragmentTransaction ft = ctx.getSupportFragmentManager().beginTransaction();
					Fragment prev = ctx.getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					// Create and show the dialog.
					UnsubscribeShopDialogFragment.newInstance(mShop.getC2id(), mShop.getC2name()).show(ft, "dialog");
				}
			}
		});

		// A null promo list is treated as empty, which hides the promo area; one promo shows a
		// single image, and two or more use the auto-sliding pager.
		ArrayList<Promo> contents = mShop.getPromoList();
		if (contents == null)
			contents = new ArrayList<Promo>();
		if (contents.size() == 0) {
			header.findViewById(R.id.promo_layout).setVisibility(View.GONE);
		} else {
			header.findViewById(R.id.promo_layout).setVisibility(View.VISIBLE);
			promotext.setText(contents.get(0).getPromotxt());
			promotext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!PROMO_TEXT_EXTENDED)
						promoFirstClick();
					else
						promoSecondClick();
				}
			});
			promotext.setMaxLines(2);
			// The first promo's id and link are set here because no page selection has happened
			// yet.
			promoIdClicked = contents.get(0).getPromoID();
			promoLinkClicked = contents.get(0).getPromoclicklink();
			// Every load collapses the promo text again.
			PROMO_TEXT_EXTENDED = false;
			setWeekDays(contents.get(0));
			if (contents.size() == 1) {
				viewPager.setVisibility(View.GONE);
				loadOnePromoImage(contents.get(0));
			} else {
				oneImageLayout.setVisibility(View.GONE);
				adapter = new ImageSlideAdapter(ctx, contents);

				adapter.setmJazzy(viewPager);

				viewPager.setAdapter(adapter);

				viewPager.setOnPageChangeListener(pageChangeListener);

				viewPager.setCurrentItem(0, false);

				// Builds the auto-slide handler for this many pages, then the first advance is
				// queued after 500 ms.
				runnable(contents.size());

				if (handler != null) {
					handler.sendMessageDelayed(handler.obtainMessage(VP_MESSAGE), ANIM_VIEWPAGER_DELAY_USER_VIEW);
				}
			}

		}

	}

	/**
	 * Shows a single promo image and makes it clickable; the click logs the promo with the device
	 * position, "0,0" without a location, and opens the promo link.
	 */
	private void loadOnePromoImage(final Promo p) {
		oneImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Location mLoc = Utility.setupGPS(ctx, false);
				String gps;
				if (mLoc == null)
					gps = "0,0";
				else {
					String mLat = Double.toString(mLoc.getLatitude());
					String mLng = Double.toString(mLoc.getLongitude());
					gps = mLat + "," + mLng;
				}
				String l = Constants.LINK_PromoClic + "uuid=" + Utility.LoadUIIDFromDb(ctx) + "&gps=" + gps + "&promo=" + p.getPromoID();
				AsyncHttpRequest aHR = new AsyncHttpRequest();
				aHR.execute(l);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(p.getPromoclicklink()));
				startActivity(i);
			}
		});
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.id = p.getPromoID();
		// Target size is the card pager width plus 20 dp, and height is width times IMG_FACTOR,
		// e.g. width 1000 gives height 513.
		imageInfo.width = Utility.getCardViewPagerWidth(ctx) + (int) Utility.convertDpToPixel(20, ctx);
		imageInfo.height = (int) (imageInfo.width * IMG_FACTOR);
		// Placeholder drawn at the same size, shown while loading and when the download fails.
		Bitmap promo_image = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.neg_promo);
		final Bitmap scaled_promoBitmap = Utility.resizeBitmap(promo_image, imageInfo.width, imageInfo.height);

		imageInfo.imageUrl = p.getPromolink();
		imageInfo.format = Bitmap.CompressFormat.PNG;
		imageInfo.quality = 100;
		imageInfo.sample = false;
		imageInfo.listener = new ImageCacheListener() {
			@Override
			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
				super.onSuccess(imageInfo, bitmap);
				Bitmap scaled_Bitmap = Utility.resizeBitmap(bitmap, imageInfo.width, imageInfo.height);
				oneImage.setImageBitmap(scaled_Bitmap);
				mProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFailure(Throwable error, ImageInfo imageInfo) {
				super.onFailure(error, imageInfo);
				oneImage.setImageBitmap(scaled_promoBitmap);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		};
		// getImage returns a bitmap when one is available; on null the placeholder and spinner
		// stay until the listener's onSuccess or onFailure swaps the image and hides the spinner.
		RemoteImageCache imageLoader = RemoteImageCache.getPromoIdm(ctx);
		Bitmap b = imageLoader.getImage(imageInfo);
		if (b != null) {
			Bitmap scaled_Bitmap = Utility.resizeBitmap(b, imageInfo.width, imageInfo.height);
			oneImage.setImageBitmap(scaled_Bitmap);
			mProgressBar.setVisibility(View.INVISIBLE);
		} else {

			oneImage.setImageBitmap(scaled_promoBitmap);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Callbacks from the card list adapter: addCard opens CardEditActivity in new-card mode for
	 * the given id, and fullScreen opens FullScreenActivity with the card note and link.
	 */
	ShopDetailListAdapter.AddCardListener mListener = new ShopDetailListAdapter.AddCardListener() {
		@Override
		public void addCard(String id) {
			Intent intent = new Intent();
			intent.setClass(ShopDetail.this, CardEditActivity.class);
			intent.putExtra("new", true);
			intent.putExtra("c2id", id);
			startActivity(intent);
		}

		@Override
		public void fullScreen(String cardnote, String link, String id) {
			Intent i = new Intent();
			i.setClass(ShopDetail.this, FullScreenActivity.class);
			i.putExtra("fullWeb", cardnote);
			i.putExtra("carddesclink", link);
			i.putExtra("c2id", id);
			i.putExtra("FROM", ShopDetail.class.getSimpleName());
			startActivity(i);
		}
	};
	/**
	 * False while the promo text shows two lines; true once expanded, when the next click opens
	 * the promo link.
	 */
	private boolean PROMO_TEXT_EXTENDED = false;

	@Override
	public void OnShopDetailLoadFinish(final com.telvinia.TelviNia.model.ShopDetail ShopDetailItem) {
		progress.setVisibility(View.INVISIBLE);
		if (ShopDetailItem != null) {
			if (mShop == null) {
				mShop = ShopDetailItem.getShop();
			}
			// init() runs before LoadAcceptedCard() because both need mShop.
			init();
			mItems = ShopDetailItem.getAcceptedCards();
			LoadAcceptedCard();
			String add = ShopDetailItem.getShopAdress();
			if (add != null) {
				map_button.setText(add);
			}
			boolean found = false;

			// The shop counts as subscribed when any stored subscribed shop has the same C2id; the
			// label set here is what the reg_button handler later checks.
			ArrayList<Shop> shops = Utility.getNegoziIscritti(this);
			for (Shop shop : shops) {
				if (shop.getC2id().equals(mShop.getC2id())) {
					found = true;
				}
			}
			if (found) {
				reg_button.setText(not_reg_text);
				reg_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_iscriviti_off));
			} else {
				reg_button.setText(reg_text);
				reg_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_iscriviti));
			}
			final String phone = ShopDetailItem.getC2phone();
			// Each contact field is compared with the text "null"; a match shows the greyed
			// drawable and attaches no listener, otherwise the button logs an event and opens the
			// matching intent.
			if (!phone.equals("null")) {
				phone_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_telefono));
				phone_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constants.LINK_UsoApp + "so=android" + "&event=PhoneC2company_" + mShop.getC2id();
						AsyncHttpRequest aHR = new AsyncHttpRequest();
						aHR.execute(url);
						String uri = "tel:" + phone.trim();
						// ACTION_CALL places the call directly instead of opening the dialer, and
						// needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					}
				});
			} else {
				phone_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_telefono_off));
			}
			final String web = ShopDetailItem.getC2web();
			if (!web.equals("null")) {
				web_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_sito));
				web_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constants.LINK_UsoApp + "so=android" + "&event=WebC2company_" + mShop.getC2id();
						AsyncHttpRequest aHR = new AsyncHttpRequest();
						aHR.execute(url);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
						startActivity(browserIntent);
					}
				});
			} else {
				web_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_sito_off));
			}
			final String mail = ShopDetailItem.getC2email();
			if (!mail.equals("null")) {
				mail_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_mail));
				mail_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constants.LINK_UsoApp + "so=android" + "&event=MailC2company_" + mShop.getC2id();
						AsyncHttpRequest aHR = new AsyncHttpRequest();
						aHR.execute(url);

						/* Create the Intent */
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

						/* Fill it with Data */
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Utente TelviNia  Richiesta di informazioni");
						emailIntent
								.putExtra(android.content.Intent.EXTRA_TEXT, "Spett. "
										+ mShop.getC2name()
										+ ", \n vi contatto attraverso l'applicazione TelviNia per avere informazioni riguardo a ");

						/* Send it off to the Activity-Chooser */
						try {
							startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(ShopDetail.this, "There are no email clients installed.", Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
			} else {
				mail_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_mail_off));
			}
			final String fb = ShopDetailItem.getC2fbook();
			if (!fb.equals("null")) {
				fb_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_facebook));
				fb_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constants.LINK_UsoApp + "so=android" + "&event=FacebookC2company_" + mShop.getC2id();
						AsyncHttpRequest aHR = new AsyncHttpRequest();
						aHR.execute(url);
						// For shops whose getC2client() is not "true", a second request records a
						// waiting social action with the device uuid, shop gps and shop id.
						if (!ShopDetailItem.getC2client().equals("true")) {
							url = Constants.LINK_IscrizioneSocial + "uuid=" + Utility.LoadUIIDFromDb(ShopDetail.this) + "&gps="
									+ mShop.getC2gps() + "&c2id=" + mShop.getC2id() + "&action=WaitingFacebook";
							aHR = new AsyncHttpRequest();
							aHR.execute(url);
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fb));
						startActivity(browserIntent);
					}
				});
			} else {
				fb_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_facebook_off));
			}
			final String twitt = ShopDetailItem.getC2twitter();
			if (!twitt.equals("null")) {
				twit_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_twitter));
				twit_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constants.LINK_UsoApp + "so=android" + "&event=TwitterC2company_" + mShop.getC2id();
						AsyncHttpRequest aHR = new AsyncHttpRequest();
						aHR.execute(url);
						if (!ShopDetailItem.getC2client().equals("true")) {
							url = Constants.LINK_IscrizioneSocial + "uuid=" + Utility.LoadUIIDFromDb(ShopDetail.this) + "&gps="
									+ mShop.getC2gps() + "&c2id=" + mShop.getC2id() + "&action=WaitingTwitter";
							aHR = new AsyncHttpRequest();
							aHR.execute(url);
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitt));
						startActivity(browserIntent);
					}
				});
			} else {
				twit_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_twitter_off));
			}
			final String gp = ShopDetailItem.getC2gplus();
			if (!gp.equals("null")) {
				google_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_google));
				google_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = Constants.LINK_UsoApp + "so=android" + "&event=GplusC2company_" + mShop.getC2id();
						AsyncHttpRequest aHR = new AsyncHttpRequest();
						aHR.execute(url);
						if (!ShopDetailItem.getC2client().equals("true")) {
							url = Constants.LINK_IscrizioneSocial + "uuid=" + Utility.LoadUIIDFromDb(ShopDetail.this) + "&gps="
									+ mShop.getC2gps() + "&c2id=" + mShop.getC2id() + "&action=WaitingGplus";
							aHR = new AsyncHttpRequest();
							aHR.execute(url);
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gp));
						startActivity(browserIntent);
					}
				});
			} else {
				google_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_google_off));
			}
		} else {
			finish();
		}
	}

	@Override
	public void addBollini() {

		// Scanning needs a camera and an app that handles the scan action; either missing shows
		// the same alert. A scan result comes back in onActivityResult under SCAN_REQUEST.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");

			intent.putExtra("SCAN_MODE", "SCAN_MODE");
			try {
				startActivityForResult(intent, SCAN_REQUEST);
			} catch (ActivityNotFoundException e) {
				Alert a = new Alert(this, "Attenzione", "Non puoi usare questa funzione su questo dispositivo.", "OK");
				a.show();
			}
		} else {
			String title = "Attenzione";
			String msg = "Non puoi usare questa funzione su questo dispositivo.";
			Alert a = new Alert(this, title, msg, "OK");
			a.show();
		}
	}

	public void setHeldustryFontRegular(Button t) {
		t.setTypeface(HeldustryFTRegular);
	}

	public void setHeldustryFontBlack(TextView t) {
		t.setTypeface(HeldustryFTBlack);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled: register sets the subscribed label, deregister the
		// subscribe label, and a scan passes contents and format to Utility.analyseQRCode.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_REGISTER:
				reg_button.setText(not_reg_text);
				reg_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_iscriviti_off));
				reg_button.setEnabled(true);
				break;
			case REQUEST_DEREGISTER:
				reg_button.setText(reg_text);
				reg_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_iscriviti));
				reg_button.setEnabled(true);
				break;
			case SCAN_REQUEST:
				if (resultCode == RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT");
					String format = data.getStringExtra("SCAN_RESULT_FORMAT");
					Utility.analyseQRCode(contents, format, this);
				} else if (resultCode == RESULT_CANCELED) {
					Log.i("App", "Scan unsuccessful");
				}
				break;
			default:
				reg_button.setEnabled(true);
				break;
			}
		}
	}

	@Override
	public void finishOK() {
		reg_button.setText(reg_text);
		reg_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.neg_iscriviti));
		reg_button.setEnabled(true);
	}

	@Override
	public void finishNO() {
		reg_button.setEnabled(true);

	}

	@Override
	public void finishER(JSONObject json) throws JSONException {
		Intent intent = new Intent();
		intent.setClass(ShopDetail.this, PreferenceActivity.class);
		JSONArray a = json.getJSONArray("userinfo");
		JSONObject o = a.getJSONObject(0);
		intent.putExtra("shopid", mShop.getC2id());
		intent.putExtra("shopname", mShop.getC2name());
		intent.putExtra("usermail", o.getBoolean("usermail"));
		intent.putExtra("usermailadv", o.getBoolean("usermailadv"));
		intent.putExtra("userphone", o.getBoolean("userphone"));
		intent.putExtra("userphoneadv", o.getBoolean("userphoneadv"));
		intent.putExtra("mx", false);
		startActivityForResult(intent, REQUEST_DEREGISTER);
	}

	@Override
	public void finishRefresh() {
		Utility.showNotification();
		progress.setVisibility(View.VISIBLE);
		Intent intent = new Intent();
		intent.setAction(Constants.ShopBroadCastFilter);
		sendBroadcast(intent);
		mShopDetailLoader.start(true);
	}

	@Override
	public void fullScreen(String data) {
		Intent i = new Intent();
		i.setClass(ShopDetail.this, FullScreenActivity.class);
		i.putExtra("fullWeb", data);
		i.putExtra("FROM", ShopDetail.class.getSimpleName());
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		slideDownFinish();
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.RegisterBroadCastFilter)) {
				Utility.redirect2Register(ShopDetail.this);
			} else if (intent.getAction().equals(Constants.addBolliniBroadCastFilter)) {
				progress.setVisibility(View.VISIBLE);
				mShopDetailLoader.start(true);
			} else if (intent.getAction().equals(Constants.synchroBroadCastFilter)) {
				progress.setVisibility(View.VISIBLE);
				mShopDetailLoader.start(true);
			}
		}
	}

	/**
	 * Indexes 0 to 6 run Monday to Sunday; each day gets the on or off drawable on its left.
	 */
	public void setWeekDays(Promo p) {
		// monday
		if (p.getDay(0)) {
			monday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			monday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);
		// tuesday
		if (p.getDay(1)) {

			tuesday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			tuesday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);
		// wednesday
		if (p.getDay(2)) {

			wednesday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			wednesday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);
		// thursday
		if (p.getDay(3)) {

			thursday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			thursday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);
		// friday
		if (p.getDay(4)) {

			friday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			friday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);
		// saturday
		if (p.getDay(5)) {

			saturday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			saturday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);
		// sunday
		if (p.getDay(6)) {

			sunday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday, 0, 0, 0);
		} else
			sunday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.neg_promoweekday_off, 0, 0, 0);

	}

	@Override
	public void codeFullScreen(String data, String name) {
		Intent i = new Intent();
		i.setClass(ShopDetail.this, FullScreenActivity.class);
		i.putExtra("code", data);
		i.putExtra("c2name", name);
		// Unlike the other full-screen launchers, this one passes the PortaFoglio class name as
		// FROM.
		i.putExtra("FROM", PortaFoglio.class.getSimpleName());
		startActivity(i);

	}

	@Override
	public void ImageFullScreen(Bitmap img) {
		Intent i = new Intent();
		i.setClass(ShopDetail.this, FullScreenActivity.class);
		i.putExtra("img", true);
		// The bitmap is handed over through the static FullScreenActivity.bitmap field, not the
		// intent; only a boolean flag goes in the extras.
		FullScreenActivity.bitmap = img;
		i.putExtra("FROM", ShopDetail.class.getSimpleName());
		startActivity(i);
	}

	@Override
	public void StampFullScreen(String cardDesc, final Bitmap img, int cardcolor, String id) {
		Intent i = new Intent();
		i.setClass(ShopDetail.this, FullScreenActivity.class);
		i.putExtra("fullscreen_stamp", cardDesc);
		i.putExtra("color", cardcolor);
		i.putExtra("c2id", id);
		// Same static-field hand-off as ImageFullScreen, set before the activity starts.
		FullScreenActivity.bitmap = img;
		i.putExtra("FROM", ShopDetail.class.getSimpleName());
		startActivity(i);
	}

	@Override
	public void StampListFullScreen(String cardDesc) {
		Intent i = new Intent();
		i.setClass(ShopDetail.this, FullScreenActivity.class);
		i.putExtra("full_stamp_list", cardDesc);
		i.putExtra("FROM", ShopDetail.class.getSimpleName());
		startActivity(i);

	}

	@Override
	public void TextFullScreen(String cardDesc) {
		Intent i = new Intent();
		i.setClass(ShopDetail.this, FullScreenActivity.class);
		i.putExtra("fullscreen_text", cardDesc);
		i.putExtra("FROM", ShopDetail.class.getSimpleName());
		startActivity(i);

	}

	@Override
	public void addCredits() {
		addBollini();
	}
}
