/*
 * Binds a list of card records to expandable rows, each made of a colored title bar and a content
 * area that holds a paged view of the card's contents. The base adapter asks getTitleView and
 * getContentView for the two parts, and both parse the card's hex background color to pick a
 * contrasting text color, kept in the shared textColor field. The expandListener held in lis
 * forwards expand and collapse events to hasexpanded and hascollapsed, which show or hide the edit
 * icon in the title. Static helpers and the nested StampAdapter build stamp-card grids from a
 * dash-separated descriptor string.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbero.views.ViewPagerIndicator;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.App;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.SettingsActivity;
import com.telvinia.TelviNia.fragments.RiscattoDialogFragment;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.utils.Utility;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import java.util.ArrayList;

/**
 * Expandable list adapter showing the cards: each item has a title view and a
 * paged content view.
 */
public class ListCardItemAdapter extends ExpandableListItemAdapter<CardItem> {

	/**
	 * Exposes the listener that forwards expand and collapse events by position to hasexpanded and
	 * hascollapsed.
	 */
	public expandListener getLis() {
		return lis;
	}

	/**
	 * Width-to-height ratio of a card's content area; initLayout divides the card width by it, so
	 * a 1055 px wide card gets a 500 px tall content view.
	 */
	private static final double CardImgFactor = 2.11;

	/**
	 * Loaded once in the constructor from the app's assets and reused for every row's title,
	 * subtitle and expiry text.
	 */
	private Typeface HeldustryFTRegular;
	private Typeface HeldustryFTBlack;
	private Typeface FolksBold;

	/**
	 * Set from the activity in the constructor and handed to each page adapter built in
	 * getContentView.
	 */
	com.telvinia.TelviNia.adapters.StampAdapter.StampClickListener stampClickListener;

	private FragmentActivity mContext;
	/**
	 * Text color picked from the background of the most recently bound card; both getTitleView and
	 * getContentView write it, so its value depends on which row was bound last.
	 */
	private int textColor;

	ArrayList<CardItem> items;

	/**
	 * Replaced by a fresh page adapter on each getContentView call, so it refers only to the last
	 * bound row.
	 */
	private JazzyCardViewPagerAdapter mPagerAdapter;

	expandListener lis;

	/**
	 * Callback pair for a row's expansion state, keyed by list position.
	 */
	public interface expandListener {
		void expand(int position);

		void collapse(int position);
	}

	/**
	 * The activity serves as both the stamp listener and the full-screen listener, so it has to
	 * implement both interfaces; the base adapter gets the empty card layout plus the ids of the
	 * title and content containers it fills.
	 */
	public ListCardItemAdapter(PortaFoglio context, ArrayList<CardItem> items) {
		super(context, R.layout.card_empty, R.id.card_title,
				R.id.card_content, items);
		mContext = context;
		this.items = items;

		lis = new expandListener() {

			@Override
			public void expand(int position) {
				ListCardItemAdapter.this.hasexpanded(position);
			}

			@Override
			public void collapse(int position) {
				ListCardItemAdapter.this.hascollapsed(position);
			}
		};

		HeldustryFTRegular = Typeface.createFromAsset(context.getAssets(),
				"HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(mContext.getAssets(),
				"HeldustryFTBlack.ttf");
		FolksBold = Typeface.createFromAsset(mContext.getAssets(),
				"Folks-Bold.ttf");

		stampClickListener = context;
		fullScreenClickListener = context;

	}

	/**
	 * Override and implement this method to provide the title view for the list
	 * items.
	 * 
	 * @param position
	 *            The position of the list item.
	 * @param convertView
	 *            A view possibly available for reusing. The implementation
	 *            should reuse this view. However, it might be null, indicating
	 *            that an appropriate view need needs to be created.
	 * @param parent
	 *            The parent view, do not attach to this view in the method.
	 * @return The filled title view.
	 */
	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled title row when one is given; every field below is rewritten, so a
		// recycled row keeps nothing from its old card.
		RelativeLayout v = (RelativeLayout) convertView;

		if (v == null) {
			v = (RelativeLayout) LayoutInflater.from(mContext).inflate(
					R.layout.card_title_item, null);
		}
		int sWidth = Utility.getCardWidth(mContext);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sWidth,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(p);

		final CardItem item = getItem(position);
		// mutate gives this row its own drawable state, so recoloring it does not change the
		// background of other rows that share the same drawable.
		GradientDrawable gradientDrawable = (GradientDrawable) v.getBackground().mutate();
		gradientDrawable.setColor(Color.parseColor(item.getBack()));

		ImageView card_edit = (ImageView) v.findViewById(R.id.card_edit);

		ImageView card_edit_cover = (ImageView) v
				.findViewById(R.id.card_edit_cover);

		card_edit_cover.setBackgroundColor(Color.parseColor(item.getBack()));
		// The edit icon starts hidden under a cover in the card color; hasexpanded reveals it
		// after the row opens.
		card_edit.setVisibility(View.INVISIBLE);
		card_edit_cover.setVisibility(View.VISIBLE);
		// The background is read as "#RRGGBB": for "#336699" the pairs give r=51, g=102, b=153,
		// which feed the brightness helper that returns the text color.
		int r = Integer.valueOf(item.getBack().substring(1, 3), 16);
		int g = Integer.valueOf(item.getBack().substring(3, 5), 16);
		int b = Integer.valueOf(item.getBack().substring(5, 7), 16);

		textColor = Utility.GetColorBasedOnPerceivedBrightness(r, g, b,
				mContext);

		// When dark text is chosen, the edit icon bitmap is inverted so the icon contrasts with
		// the background the same way the text does.
		if (textColor == mContext.getResources().getColor(R.color.black)) {
			Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.port_edit);
			bmp = Utility.invert(bmp);
			card_edit.setImageBitmap(bmp);
		} else {
			card_edit.setImageResource(R.drawable.port_edit);
		}

		card_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The card titled "telvinia", in any letter case, opens the settings screen; every
				// other card opens the editor in edit mode with its id.
				if (item.getTitle().equalsIgnoreCase("telvinia")) {
					Intent i = new Intent(mContext, SettingsActivity.class);
					mContext.startActivity(i);
				} else {
					Intent intent = new Intent(mContext, CardEditActivity.class);
					intent.putExtra("new", false);
					intent.putExtra("c2id", item.getId());
					mContext.startActivity(intent);
				}
			}
		});

		((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) v.findViewById(R.id.title)).setTextColor(textColor);
		((TextView) v.findViewById(R.id.title)).setTypeface(HeldustryFTBlack);

		// The literal string "null" marks a missing subtitle; the else branch clears the text so a
		// recycled row does not keep a previous subtitle.
		if (!item.getSubtitle().equals("null")) {
			((TextView) v.findViewById(R.id.subtitle)).setText(item
					.getSubtitle());
			((TextView) v.findViewById(R.id.subtitle))
					.setTextColor(textColor);
			((TextView) v.findViewById(R.id.subtitle))
					.setTypeface(HeldustryFTRegular);
		} else {
			((TextView) v.findViewById(R.id.subtitle)).setText("");
		}

		return v;
	}

	/**
	 * Caches the two views looked up in a content row; it is stored as the row's tag so recycled
	 * rows skip findViewById.
	 */
	static class ContentViewHolderItem {

		TextView other_title;

		JazzyViewPager viewPager;

	}

	/**
	 * Override and implement this method to provide the content view for the
	 * list items.
	 * 
	 * @param position
	 *            The position of the list item.
	 * @param convertView
	 *            A view possibly available for reusing. The implementation
	 *            should reuse this view. However, it might be null, indicating
	 *            that an appropriate view need needs to be created.
	 * @param parent
	 *            The parent view, do not attach to this view in the method.
	 * @return The filled content view.
	 */
	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {

		LinearLayout v = (LinearLayout) convertView;

		final CardItem item = getItem(position);

		int color = Color.parseColor(item.getBack());

		ContentViewHolderItem viewHolder;

		if (v == null) {
			v = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.card_content_item, parent, false);

			viewHolder = new ContentViewHolderItem();

			viewHolder.other_title = ((TextView) v
					.findViewById(R.id.other_title));

			viewHolder.viewPager = (JazzyViewPager) v.findViewById(R.id.pager);
			viewHolder.viewPager
					.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
			v.setTag(viewHolder);

		} else {
			viewHolder = (ContentViewHolderItem) v.getTag();
		}

		// Sizes and recolors the content box on every bind, because a recycled row may have
		// belonged to another card.
		initLayout(v, color);

		viewHolder.other_title.setTextColor(textColor);

		// Only cards flagged for expiry show the expiry line; a missing date, either null or the
		// string "null", reads as none.
		if (item.isScadenza()) {
			viewHolder.other_title.setVisibility(View.VISIBLE);
			viewHolder.other_title.setTypeface(HeldustryFTRegular);
			if (item.getExpire() != null && !item.getExpire().equals("null")) {

				viewHolder.other_title.setText("Scadenza: "
						+ Utility.getFormatedDate(item.getExpire(), mContext));
			} else {
				viewHolder.other_title.setText("Scadenza: Nessuna");
			}

		} else {
			viewHolder.other_title.setVisibility(View.GONE);
		}

		int r = Integer.valueOf(item.getBack().substring(1, 3), 16);
		int g = Integer.valueOf(item.getBack().substring(3, 5), 16);
		int b = Integer.valueOf(item.getBack().substring(5, 7), 16);

		textColor = Utility.GetColorBasedOnPerceivedBrightness(r, g, b,
				mContext);


		int finalWidth = Utility.getCardViewPagerWidth(mContext);

		ArrayList<CardContentItem> contents = item.getContents();

		// A card without contents gets an empty page list, so the pager is still given an adapter.
		if (contents == null) {
			contents = new ArrayList<CardContentItem>();
		}

		// A new page adapter is built on each bind and carries the card name, the color and both
		// listeners down to the pages.
		mPagerAdapter = new JazzyCardViewPagerAdapter(mContext, contents,
				finalWidth, viewHolder.viewPager);
		mPagerAdapter.setCardName(item.getTitle());
		mPagerAdapter.setCardColor(color);
		mPagerAdapter.setStampListener(stampClickListener);
		mPagerAdapter.setFullScreenListener(fullScreenClickListener);

		viewHolder.viewPager.setAdapter(mPagerAdapter);
		// Resets to the first page without animation, so a recycled pager does not open on a page
		// from its previous card.
		viewHolder.viewPager.setCurrentItem(0, false);


		ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator) v
				.findViewById(R.id.viewpager_indicator);
		// Binds the dot indicator to this pager so it follows the new adapter's pages.
		viewPagerIndicator.setViewPager(viewHolder.viewPager);

		return v;
	}

	/**
	 * Builds one page view from a content item. The HAS_ flags are checked in the order image,
	 * code, text, number, stamp, stamp list, and only the first one that is set counts; null is
	 * returned when none is set.
	 */
	private View getViewFromItem(final CardContentItem item, LayoutInflater inflater,
			ViewGroup container) {

		ViewGroup itemView = null;

		int Width = Utility.getCardViewPagerWidth(mContext);

		if (item.HAS_IMAGE) {
			itemView = (ViewGroup) inflater.inflate(R.layout.vp_img_item,
					container, false);

			ImageView imgcard = (ImageView) itemView.findViewById(R.id.card_img);

			Bitmap b = Utility.resizeRectBitmap(item.getImg(), Width);

			imgcard.setImageBitmap(b);

		} else if (item.HAS_CODE) {

			// Announces the code through a broadcast limited to this app's own package by
			// setPackage.
			Intent intent = new Intent();

			intent.setAction("smartag.newcode.intentfilter");
			intent.putExtra("c2card", item.getCardDesc());
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);

			itemView = (ViewGroup) inflater.inflate(R.layout.vp_code_item,
					container, false);

			ImageView imgcard = (ImageView) itemView.findViewById(R.id.card_img);

			imgcard.setImageBitmap(item.getImg());

			TextView txtnote = (TextView) itemView.findViewById(R.id.textCode);

			// The displayed code text drops the first two characters of the description.
			txtnote.setText(item.getCardDesc().substring(2));

		} else if (item.HAS_TEXT) {
			itemView = (ViewGroup) inflater.inflate(R.layout.vp_text_item,
					container, false);

			TextView txtnote = (TextView) itemView.findViewById(R.id.cardText);
			txtnote.setText(item.getCardDesc());

			// Lets links inside the note text respond to taps.
			txtnote.setMovementMethod(LinkMovementMethod.getInstance());

		} else if (item.HAS_NUMBER) {
			itemView = (ViewGroup) inflater.inflate(R.layout.vp_number_item,
					container, false);

			TextView txtnote = (TextView) itemView.findViewById(R.id.text_card_number);

			txtnote.setText(item.getCardDesc());
		}
		else if (item.HAS_STAMP) {
			itemView = (ViewGroup) inflater.inflate(R.layout.vp_stamp_item,
					container, false);

			GridView gridView = (GridView) itemView.findViewById(R.id.gridView1);
			gridView.setAdapter(new StampAdapter(mContext, item.getCardDesc(),
					item.getImg()));

			// stamp data format: total-initial-collected-size
			String stampData = item.getCardDesc();
			// res[0] is the total number of slots and res[2] the number of stamps collected; the
			// redeem button appears only when they are equal, so "10-1-10-80" shows it and
			// "10-1-7-80" hides it.
			String[] res = stampData.split("-");
			Integer totalback = Integer.valueOf(res[0]);
			Integer stampNumber = Integer.valueOf(res[2]);

			final Button riscatto = (Button) itemView.findViewById(R.id.riscatto);
			if (totalback.equals(stampNumber)) {
				riscatto.setVisibility(View.VISIBLE);
			} else {
				riscatto.setVisibility(View.GONE);
			}
			riscatto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes any fragment already shown under the "dialog" tag before showing the
					// redeem dialog for this card, and puts the transaction on the back stack.
					FragmentTransaction ft = mContext.getSupportFragmentManager()
							.beginTransaction();
					Fragment prev = mContext.getSupportFragmentManager()
							.findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);

					// Create and show the dialog.
					RiscattoDialogFragment newFragment = RiscattoDialogFragment
							.newInstance(item.getId());
					newFragment.show(ft, "dialog");
				}
			});
		}
		else if (item.HAS_STAMP_LIST) {
			itemView = (ViewGroup) inflater.inflate(
					R.layout.vp_stamp_list_full, container, false);
			
			ListView list = (ListView) itemView.findViewById(R.id.list);
			
			// Entries are separated by the literal "[]". The first piece is a header: "Ultimi 10
			// movimenti" selects the cashback row style, and any other header selects the stamp
			// style.
			String[] res = item.getCardDesc().split("\\[]");
			
			String type;

			if (res[0].equals("Ultimi 10 movimenti")) {
				type = StampListAdapter.CASHBK;
			} else {
				type = StampListAdapter.STAMP;
			}


			// keep at most the last four entries, newest first
			ArrayList<String> smallRes = new ArrayList<String>();

			// Walks backward from the last entry and keeps at most four. With seven pieces, num is
			// 6 and limit is 2, so entries 6, 5, 4 and 3 are kept in that order; a header alone
			// leaves the list empty.
			int num = res.length - 1;
			if (num > 0) {
				int limit = 0;
				if (num > 4) {
					limit = num - 4;
				}

				for (int i = num; i > limit; i--)
					smallRes.add(res[i]);
			}

			int j = 0;

			String[] itemList = new String[smallRes.size()];

			for (String string : smallRes) {
				itemList[j] = string;
				j++;
			}

			// Uses integer division: a card edit width of 1000 gives 1000*2/5/4 = 100 px per row.
			int itemHeight = Utility.getCardeditWidth(mContext) * 2 / 5 / 4;
			StampListAdapter adapter = new StampListAdapter(mContext, type,
					itemList, itemHeight);
			list.setAdapter(adapter);
		}

		return itemView;



	}

	/**
	 * Shows the edit icon half a second after expansion, through a Handler created on the calling
	 * thread, and skips the work if getTitleView returns null. Row 0 shows the icon only when
	 * App.DEBUG is set.
	 */
	public void hasexpanded(final int position) {
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {

				View v = getTitleView(position);
				if (v != null) {
					ImageView card_edit = (ImageView) v
							.findViewById(R.id.card_edit);

					if (position != 0)
						card_edit.setVisibility(View.VISIBLE);
					if (App.DEBUG)
						if (position == 0)
							card_edit.setVisibility(View.VISIBLE);
				}
			}
		};

		handler.postDelayed(r, 500);

	}

	/**
	 * Hides the edit icon at once, with no delay, and uses GONE rather than the INVISIBLE state
	 * set at bind time.
	 */
	public void hascollapsed(final int position) {

		View v = getTitleView(position);
		if (v != null) {
			ImageView card_edit = (ImageView) v.findViewById(R.id.card_edit);
			card_edit.setVisibility(View.GONE);
		}

	}

	/**
	 * Sizes the content box to the card width by width / CardImgFactor and paints its own mutated
	 * background with the card color.
	 */
	private void initLayout(LinearLayout v, int color) {
		int sWidth = Utility.getCardWidth(mContext);
		int height = (int) (sWidth / CardImgFactor);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sWidth,
				height);
		v.setLayoutParams(p);
		GradientDrawable gradientDrawable = (GradientDrawable) v.getBackground().mutate();
		gradientDrawable.setColor(color);

	}

	/**
	 * Runs the runnable after DELAY milliseconds on a Handler bound to the calling thread.
	 */
	public void delay(Runnable myRunnable, long DELAY) {

		Handler handler = new Handler();
		handler.postDelayed(myRunnable, DELAY);

	}

	/**
	 * Builds the grid bitmaps. The first stampNumber slots get numbered stamp images st_<n> drawn
	 * over a resized back, and the remaining slots reuse stampBack as it is. For example, total 8,
	 * collected 3 and start 2 give st_2, st_3, st_4 and then five back images.
	 */
	public static ArrayList<Bitmap> createStamp(Context mContext, int stampDim,
			int initStamp, int totalback, int stampNumber, Bitmap stampBack) {

		ArrayList<Bitmap> mImgs = new ArrayList<Bitmap>();
		Bitmap bmp;
		int s = initStamp;

		// A full card is shown at half size, starting five numbers later: total and collected 10
		// from start 1 become five stamps, st_6 to st_10. Integer halving turns 9 into 4.
		if (totalback == stampNumber) {
			totalback = stampNumber / 2;
			stampNumber = totalback;
			s = s + 5;
		}

		for (int i = 0; i < totalback; i++) {
			if (i < stampNumber) {
				Bitmap stamp = ListCardItemAdapter.getStampBitmap(mContext, s);

				stamp = resizeSquareBitmap(stamp, stampDim);
				Bitmap stampBack2 = resizeSquareBitmap(stampBack, stampDim);
				bmp = mergeImage(stamp, stampBack2);
				mImgs.add(bmp);
				++s;
			} else {
				mImgs.add(stampBack);
			}
		}

		return mImgs;
	}

	private static Bitmap resizeSquareBitmap(Bitmap bm, int stampDim) {
		int newWidth, newHeight;

		newWidth = stampDim;
		newHeight = stampDim;

		Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight,
				true);
		return resized;
	}

	/**
	 * Draws the small image at the top-left corner onto largeImage itself and returns that same
	 * bitmap, so the caller's bitmap is changed.
	 */
	public static Bitmap mergeImage(Bitmap smallImage, Bitmap largeImage) {

		Canvas canvas = new Canvas(largeImage);
		canvas.drawBitmap(smallImage, 0, 0, null);

		return largeImage;
	}

	/**
	 * Resolves the drawable named st_<s> by name at run time, so stamp numbers map to resources
	 * named st_1, st_2 and so on.
	 */
	private static Bitmap getStampBitmap(Context mContext, int s) {

		String uri = "drawable/st_" + s;

		int imageResource = mContext.getResources().getIdentifier(uri, null,
				mContext.getPackageName());

		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
				imageResource);
		return bmp;
	}

	/**
	 * Scales to the given width and keeps the aspect ratio: a 400x200 bitmap at width 800 becomes
	 * 800x400. Height is multiplied before the integer divide so precision is not lost.
	 */
	private static Bitmap resizeRectBitmap(Bitmap bm, int CardImgWidth) {
		int newWidth, newHeight;

		newWidth = CardImgWidth;
		newHeight = bm.getHeight() * CardImgWidth / bm.getWidth();
		Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight,
				true);
		return resized;

	}

	/**
	 * Set from the activity in the constructor and handed to each page adapter.
	 */
	JazzyCardViewPagerAdapter.fullScreenListener fullScreenClickListener;

	/**
	 * Serves a fixed list of fragments to a pager, in list order.
	 */
	class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mItems;
		private FragmentActivity ctx;

		public ScreenSlidePagerAdapter(FragmentActivity mContext,
				FragmentManager fm, ArrayList<Fragment> items) {
			super(fm);
			mItems = items;
			ctx = mContext;
		}

		@Override
		public Fragment getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}
	}

	/**
	 * Grid adapter for stamp cards whose descriptor reads total-initial-collected-size; the
	 * constructor parses it and builds every bitmap at once through createStamp.
	 */
	public static class StampAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Bitmap> mImgs = new ArrayList<Bitmap>();

		private int initStamp, totalback, stampNumber, stampDim;
		private Bitmap stampBack;

		public StampAdapter(Context c, String stampData, Bitmap bitmap) {
			mContext = c;

			String[] res = stampData.split("-");
			totalback = Integer.valueOf(res[0]);
			initStamp = Integer.valueOf(res[1]);
			stampNumber = Integer.valueOf(res[2]);
			stampDim = Integer.valueOf(res[3]);

			// The back image is scaled to a square of side res[3] before any stamp is drawn over
			// it.
			stampBack = resizeSquareBitmap(bitmap, stampDim);

			mImgs = ListCardItemAdapter.createStamp(c, stampDim, initStamp,
					totalback, stampNumber, stampBack);

		}

		public int getCount() {
			return mImgs.size();
		}

		/**
		 * Returns null and id 0, so grid cells are identified only by position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;

			// Creates a new ImageView on each call, ignoring convertView: a square of side
			// stampDim with 6 px padding and the bitmap stretched by FIT_XY.
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(stampDim,
					stampDim));

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(6, 6, 6, 6);
			imageView.setImageBitmap(mImgs.get(position));

			return imageView;
		}

	}

}
