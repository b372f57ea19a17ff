/*
 * Builds one pager page per CardContentItem, picking a layout from the first true flag among the
 * item's HAS_* fields, and forwards taps on those pages to an optional fullScreenListener. Each
 * page view is added to the container and registered with the JazzyViewPager by position, and
 * destroyItem later looks it up by that position to remove it. So mJazzy must be set, through the
 * constructor or setmJazzy, before the pager asks for pages. The card name, card color and shop id
 * setters fill fields that click handlers read when the click happens. Two page kinds open dialog
 * fragments under the shared tag "dialog".
 */
package com.telvinia.TelviNia.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.fragments.RiscattoDialogFragment;
import com.telvinia.TelviNia.fragments.UsaCreditiDialogFragment;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.Utility;

import java.util.ArrayList;

public class JazzyCardViewPagerAdapter extends PagerAdapter {
	private static final String LOG_TAG = "ViewPagerLoop";
	/**
	 * The caller's list is kept as given, not copied, so getCount reflects later changes to it.
	 */
	ArrayList<CardContentItem> mItems;
	LayoutInflater inflater;
	/**
	 * Width is the target width passed to Utility.resizeRectBitmap for image pages, and cardcolor
	 * is passed to StampFullScreen.
	 */
	private int Width, cardcolor;
	/**
	 * shopid decides which UsaCreditiDialogFragment.newInstance overload is used, and cardName is
	 * passed to codeFullScreen.
	 */
	private String shopid, cardName;

	/**
	 * Both typefaces are loaded once per adapter from the app assets and reused on every
	 * text-bearing page.
	 */
	private Typeface HeldustryFTRegular;
	private Typeface HeldustryFTBlack;

	fullScreenListener mScreenListener;

	private FragmentActivity context;
	/**
	 * Holds only the WebView of the most recently built web page, because each web page overwrites
	 * it.
	 */
	private WebView webnote;
	private JazzyViewPager mJazzy;
	/**
	 * This listener is handed to each StampAdapter when its page is built, so it must be set
	 * before stamp pages are instantiated to reach them.
	 */
	StampAdapter.StampClickListener mListener;
	
	public void setStampListener(StampAdapter.StampClickListener listner) {
		  mListener = listner;
 
	}


	public JazzyCardViewPagerAdapter(FragmentActivity context,
			ArrayList<CardContentItem> items, int width, JazzyViewPager jvp) {
		this.context = context;

		this.mItems = items;
		this.Width = width;
		this.mJazzy = jvp;
		HeldustryFTRegular = Typeface.createFromAsset(context.getAssets(),
				"HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(context.getAssets(),
				"HeldustryFTBlack.ttf");

	}	
	
	/**
	 * mJazzy stays unset here, so setmJazzy has to be called before instantiateItem, destroyItem
	 * or visible run, since all three use it.
	 */
	public JazzyCardViewPagerAdapter(FragmentActivity context,
			ArrayList<CardContentItem> items, int width) {
		this.context = context;

		this.mItems = items;
		this.Width = width;
		HeldustryFTRegular = Typeface.createFromAsset(context.getAssets(),
				"HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(context.getAssets(),
				"HeldustryFTBlack.ttf");

	}

	public void setmJazzy(JazzyViewPager mJazzy) {
		this.mJazzy = mJazzy;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Requests focus and forces a redraw of the pager; it runs after every page build and after
	 * state restore.
	 */
	public void visible(){
	     mJazzy.requestFocus();
	     mJazzy.invalidate();
    }
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// When the pager passes an OutlineContainer, the view returned by instantiateItem is that
		// container's first child, so the child is compared instead of the container.
		if (view instanceof OutlineContainer) {
			return ((OutlineContainer) view).getChildAt(0) == object;
		} else {
			return view == object;
		}
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
		visible();
	}

	@Override
	public Parcelable saveState() {
		return super.saveState();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		final CardContentItem item = mItems.get(position);

		View itemView = null;

		ImageView imgcard;
		Button usa_crediti;

		inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		// Only the first matching flag in this chain decides the layout; an item with several
		// flags set gets just that first kind of page.
		if (item.HAS_IMAGE) {

			itemView = inflater.inflate(R.layout.vp_img_item, container, false);
			imgcard = (ImageView) itemView.findViewById(R.id.card_img);
			Bitmap b = Utility.resizeRectBitmap(item.getImg(), Width);
			imgcard.setImageBitmap(b);

			imgcard.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mScreenListener != null) {
						mScreenListener.ImageFullScreen(item.getImg());
					}
				}
			});

		} else if (item.HAS_CODE) {

			// The broadcast is limited to this app's package and carries the card description
			// under "c2card". It is sent each time this page is instantiated, which can happen
			// again when the pager recreates it.
			Intent c2intent = new Intent();
			c2intent.setAction("smartag.newcode.intentfilter");
			c2intent.putExtra("c2card", item.getCardDesc());
			c2intent.setPackage(context.getPackageName());
			context.sendBroadcast(c2intent);
			itemView = inflater.inflate(R.layout.vp_code_item, container, false);
			imgcard = (ImageView) itemView.findViewById(R.id.card_img);
			imgcard.setImageBitmap(item.getImg());
			TextView txtnote = (TextView) itemView.findViewById(R.id.textCode);
			// Drops the first two characters of the description, so "ABxyz" shows "xyz". The
			// description therefore needs at least two characters.
			txtnote.setText(item.getCardDesc().substring(2));
			txtnote.setTypeface(HeldustryFTRegular);

			imgcard.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mScreenListener != null) {
						mScreenListener.codeFullScreen(item.getCardDesc(),cardName);
					}
				}
			});

		} else if (item.HAS_WEB) {
			itemView = inflater.inflate(R.layout.vp_web_item, container, false);
			webnote = (WebView) itemView.findViewById(R.id.cardText);
			webnote.setScrollbarFadingEnabled(false);
			webnote.setHorizontalScrollBarEnabled(false);
			webnote.loadData(Utility.getHtmlDataWithFont(item.getCardDesc()),
					"text/html; charset=utf-8", "UTF-8");

			webnote.setOnTouchListener(new View.OnTouchListener() {
				private float prevX, prevY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						prevX = event.getX();
						prevY = event.getY();
					} else if (MotionEvent.ACTION_UP == event.getAction()) {
						boolean isClick;
						// Down at (100,200) and up at (130,220) moves 30 and 20, both under 50. If
						// the press lasted 80 ms, it counts as a tap and opens fullScreen. If it
						// lasted 30 ms, the event is handed to the WebView's own onTouchEvent.
						// Every event not handed on returns true, marking it consumed.
						if (Math.abs(event.getX() - prevX) < 50
								&& Math.abs(event.getY() - prevY) < 50) {
							if (event.getEventTime() - event.getDownTime() > 50) {
								isClick = true;
							} else {

								isClick = false;
							}
							if (isClick) {
								if (mScreenListener != null) {
									mScreenListener.fullScreen(item
											.getCardDesc());
								}

							} else {

								return v.onTouchEvent(event);
							}
						}
					}
					return true;
				}
			});

		} else if (item.HAS_NUMBER) {
			itemView = inflater.inflate(R.layout.vp_number_item, container,
					false);
			TextView txtnote = (TextView) itemView
					.findViewById(R.id.text_card_number);

			txtnote.setText(item.getCardDesc());
			txtnote.setTypeface(HeldustryFTRegular);

		} else if (item.HAS_TEXT) {
			itemView = inflater.inflate(R.layout.vp_text_item, container, false);
			TextView txtnote = (TextView) itemView.findViewById(R.id.cardText);

			txtnote.setText(item.getCardDesc());
			txtnote.setTypeface(HeldustryFTRegular);

			txtnote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mScreenListener != null) {
						mScreenListener.TextFullScreen(item.getCardDesc());
					}
				}
			});

		} else if (item.HAS_BUTTON) {
			itemView = inflater.inflate(R.layout.vp_cb_item, container, false);
			final String buttonParam = item.getButtonParam();
			// The parameter must hold at least four "-" separated fields. res[1] is matched
			// against card-type prefixes, res[2] is parsed as a float amount, and all four are
			// passed to the dialog.
			final String[] res = buttonParam.split("-");

			TextView txtnote = (TextView) itemView.findViewById(R.id.cardText);

			txtnote.setText(item.getCardDesc());
			txtnote.setTypeface(HeldustryFTRegular);

			usa_crediti = (Button) itemView.findViewById(R.id.usa_crediti);

			// With res[1] equal to CASHBACK's prefix and res[2] "12.5", the button shows. With
			// res[2] "0", it is hidden. When neither branch matches, it keeps the visibility from
			// the layout.
			if (res[1].equals(Constants.CardType.CASHBACK.first2Chars) && Float.valueOf(res[2]) > 0) {
				usa_crediti.setVisibility(View.VISIBLE);
			} else if (res[1].equals(Constants.CardType.CASHBACK1.first2Chars) || Float.valueOf(res[2]) == 0) {
				usa_crediti.setVisibility(View.INVISIBLE);
			}
			usa_crediti.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Any fragment already tagged "dialog" is removed in the same transaction. The
					// back stack entry lets Back reverse the transaction that shows the dialog.
					FragmentTransaction ft = context
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = context.getSupportFragmentManager()
							.findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					UsaCreditiDialogFragment dialog;

					// shopid is read at click time, so setShopid affects buttons on pages that
					// already exist.
					if (shopid == null)
						dialog = UsaCreditiDialogFragment.newInstance(res[0],
								res[1], res[2], res[3]);
					else
						dialog = UsaCreditiDialogFragment.newInstance(res[0],
								res[1], res[2], res[3], shopid);

					dialog.show(ft, "dialog");
				}
			});

			ImageView add_credits = (ImageView) itemView
					.findViewById(R.id.add_credits);

			add_credits.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mScreenListener != null) {
						mScreenListener.addCredits();
					}

				}
			});
		} else if (item.HAS_STAMP) {

			itemView = inflater.inflate(R.layout.vp_stamp_item, container,
					false);

			GridView gridView = (GridView) itemView
					.findViewById(R.id.gridView1);
			LinearLayout clickview = (LinearLayout) itemView
					.findViewById(R.id.grid_click_view);

			// A tap on a grid cell and a tap on the overlay view both open the same
			// StampFullScreen, with the card color current at click time.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if (mScreenListener != null) {
						mScreenListener.StampFullScreen(item.getCardDesc(),
								item.getImg(), cardcolor, item.getId());

					}

				}
			});
			StampAdapter stampadapter = new StampAdapter(context,
					item.getCardDesc(), item.getImg(),mListener);
			
			gridView.setAdapter(stampadapter);

			// The description's "-" fields res[0] and res[2] are parsed as integers. "10-x-10"
			// shows the riscatto button, while "10-x-7" hides it with GONE so it takes no space.
			String stampdata = item.getCardDesc();
			String[] res = stampdata.split("-");
			Integer totalback = Integer.valueOf(res[0]);
			Integer stampNumber = Integer.valueOf(res[2]);

			Button riscatto = (Button) itemView.findViewById(R.id.riscatto);
			if (totalback.equals(stampNumber)) {
				riscatto.setVisibility(View.VISIBLE);
			} else {
				riscatto.setVisibility(View.GONE);
			}
			riscatto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Uses the same replace-and-show pattern under the "dialog" tag, passing only
					// the item id.
					FragmentTransaction ft = context
							.getSupportFragmentManager().beginTransaction();
					Fragment prev = context.getSupportFragmentManager()
							.findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					RiscattoDialogFragment dialog = RiscattoDialogFragment
							.newInstance(item.getId());
					dialog.show(ft, "dialog");

				}
			});

			clickview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mScreenListener != null) {
						mScreenListener.StampFullScreen(item.getCardDesc(),
								item.getImg(), cardcolor, item.getId());

					}

				}
			});

		} else if (item.HAS_STAMP_LIST) {
			itemView = inflater.inflate(R.layout.vp_stamp_list, container,
					false);

			ListView list = (ListView) itemView.findViewById(R.id.list);

			// A tap on a list row and a tap anywhere on the page both open StampListFullScreen
			// with the whole description.
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView arg0, View arg1,
						int position, long id) {
					if (mScreenListener != null) {
						mScreenListener.StampListFullScreen(item.getCardDesc());
					}

				}
			});

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mScreenListener != null) {
						mScreenListener.StampListFullScreen(item.getCardDesc());
					}
				}
			});

			// The regex splits on the literal text "[]". "T[]a[]b" gives ["T","a","b"], where
			// res[0] is the title that picks the list type below.
			String[] res = item.getCardDesc().split("\\[]");

			// drop the leading segment before the first separator
			String[] entries = new String[res.length - 1];

			for (int i = 0; i < entries.length; i++) {
				entries[i] = res[i + 1];

			}

			String[] lastEntries;

			// show at most the last 4 entries
			if (entries.length < 4) {
				lastEntries = entries;
			} else {
				// With 6 entries, k starts at 2 and entries 2 to 5 are copied. With fewer than 4,
				// the same array is used as is.
				int k = entries.length - 4;

				lastEntries = new String[4];
				for (int j = 0; j < 4; j++) {
					lastEntries[j] = entries[k++];
				}

			}
			// Each integer division truncates: a width of 1000 gives 2000/5 = 400, then 400/5 = 80
			// pixels per row.
			int ItemHeight = Utility.getCardeditWidth(context) * 2 / 5 / 5;
			String type;
			if (res[0].equals("Ultimi 10 movimenti")) {
				type = StampListAdapter.CASHBK;

			} else {
				type = StampListAdapter.STAMP;
			}
			StampListAdapter adapter = new StampListAdapter(context, type,
					lastEntries, ItemHeight);
			list.setAdapter(adapter);
		}

		// Registering the view by position is what lets destroyItem and the pager's transition
		// effects find this page again.
		container.addView(itemView);

		mJazzy.setObjectForPosition(itemView, position);
		visible();
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view to remove is found through the pager by position, not through the object
		// argument.
		container.removeView(mJazzy.findViewFromObject(position));
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes notifyDataSetChanged rebuild all pages from mItems.
		return POSITION_NONE;
	}

	/**
	 * Callbacks for the page kinds: each receives the data of the item that was tapped, and
	 * addCredits receives nothing.
	 */
	public interface fullScreenListener {

		void TextFullScreen(String cardDesc);

		void ImageFullScreen(Bitmap img);

		void fullScreen(String cardDesc);

		void codeFullScreen(String sdesc, String cardname);

		void StampFullScreen(String cardDesc, Bitmap backimg, int color,
				String id);

		void StampListFullScreen(String cardDesc);

		void addCredits();

	}

	public void setFullScreenListener(fullScreenListener listener) {
		this.mScreenListener = listener;
	}

	/**
	 * Read when a code image is tapped, so it can be set after pages exist.
	 */
	public void setCardName(String c1name) {
		cardName = c1name;

	}

	public void setCardColor(int carcolor) {
		cardcolor = carcolor;

	}

	public void setShopid(String shopID) {
		shopid = shopID;
	}

}
