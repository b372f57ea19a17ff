/*
 * Drives the expandable card list on a shop's detail screen, using an expandable list item adapter
 * from a well-known list animation library. For each row, getTitleView draws a coloured header,
 * and getContentView draws a panel with weekday markers, a pager of card contents and a note.
 * Whether a card is already stored (isInDb) decides whether the content pager is built and which
 * of two sub-layouts is visible. Taps on "add card", on the note and on the not-stored area go to
 * the AddCardListener given to the constructor. setShopId should be called before content rows are
 * bound, since the shop id is handed to each pager adapter.
 */
package com.telvinia.TelviNia.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melbero.views.ViewPagerIndicator;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.activities.ShopDetail;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.ShopCardItem;
import com.telvinia.TelviNia.utils.Utility;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShopDetailListAdapter extends ExpandableListItemAdapter<ShopCardItem> {

	private Typeface HeldustryFTRegular, HeldustryFTBlack;
	/**
	 * Shop id passed to every pager adapter; it stays null until setShopId is called.
	 */
	private String shopID;
	private ShopDetail mContext;
	/**
	 * Same list given to the superclass; getItems and getListSize both read it.
	 */
	private List<ShopCardItem> items;

	/**
	 * Overwritten on every header bind, so it only reflects the last row drawn.
	 */
	private int textColor;

	AddCardListener mListener;

	/**
	 * Replaced each time a stored card's content is bound, so it refers only to the latest pager.
	 */
	JazzyCardViewPagerAdapter adapter;

	/**
	 * Width-to-height ratio of the content panel; a width of 844 px gives (int)(844 / 2.11) = 400
	 * px.
	 */
	private static final double CardImgFactor = 2.11;

	public ShopDetailListAdapter(ShopDetail context,
			ArrayList<ShopCardItem> items, AddCardListener lis) {
		// The library fills the card_empty layout, placing the view from getTitleView in
		// card_title and the view from getContentView in card_content.
		super(context, R.layout.card_empty, R.id.card_title,
				R.id.card_content, items);
		this.mContext = context;
		this.items = items;
		this.mListener = lis;
		HeldustryFTRegular = Typeface.createFromAsset(mContext.getAssets(),
				"HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(mContext.getAssets(),
				"HeldustryFTBlack.ttf");
	}

	@Override
	public List<ShopCardItem> getItems() {
		return items;
	}

	public int getListSize() {
		return items.size();
	}

	@Override
	public View getTitleView(int position, View convertView, ViewGroup parent) {
		ShopCardItem rowItem = getItem(position);

		RelativeLayout v = (RelativeLayout) convertView;

		if (v == null) {
			v = (RelativeLayout) LayoutInflater.from(mContext).inflate(
					R.layout.shop_card_title_item, null);
		}

		int sWidth = Utility.getCardWidth(mContext);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sWidth,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		v.setLayoutParams(p);

		TextView title = (TextView) v
				.findViewById(R.id.title);
		TextView subtitle = (TextView) v
				.findViewById(R.id.subtitle);
		TextView cornerText = (TextView) v
				.findViewById(R.id.cornerText);

		setHeldustryFontRegular(cornerText);

		int r = Integer.valueOf(rowItem.getBack().substring(1, 3), 16);
		int g = Integer.valueOf(rowItem.getBack().substring(3, 5), 16);
		int b = Integer.valueOf(rowItem.getBack().substring(5, 7), 16);
		// Text colour is picked from the brightness of the "#RRGGBB" back colour; for example
		// "#202020" gives r = g = b = 32, a dark card. A shorter string throws
		// StringIndexOutOfBoundsException.
		textColor = Utility.GetColorBasedOnPerceivedBrightness(r, g, b, mContext);

		title.setText(rowItem.getTitle());
		title.setTextColor(textColor);
		title.setTypeface(HeldustryFTBlack);

		subtitle.setText(rowItem.getSubtitle());
		subtitle.setTextColor(textColor);
		subtitle.setTypeface(HeldustryFTRegular);

		cornerText.setText(rowItem.getCornerText());
		cornerText.setTextColor(textColor);
		cornerText.setTypeface(HeldustryFTRegular);

		int color = Color.parseColor(rowItem.getBack());
		final GradientDrawable shapeDrawable = (GradientDrawable) (v
				.getBackground().mutate());
		// mutate() keeps the colour change on this row's own background rather than on a shared
		// drawable.
		shapeDrawable.setColor(color);

		return v;
	}

	@Override
	public View getContentView(final int position, View convertView,
			ViewGroup parent) {

		final ShopCardItem item = getItem(position);
		final int color = Color.parseColor(item.getBack());

		LinearLayout v = (LinearLayout) convertView;

		ContentViewHolderItem viewHolder;

		// The holder stored in the tag keeps the pager and the seven weekday views, so lookups run
		// only on first inflation.
		if (v == null) {
			v = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.shop_card_content, parent, false);
			viewHolder = new ContentViewHolderItem();

			viewHolder.viewPager = (JazzyViewPager) v.findViewById(R.id.pager);
			viewHolder.monday = (TextView) v.findViewById(R.id.monday);
			viewHolder.tuesday = (TextView) v.findViewById(R.id.tuesday);
			viewHolder.wednesday = (TextView) v.findViewById(R.id.wednesday);
			viewHolder.thursday = (TextView) v.findViewById(R.id.thursday);
			viewHolder.friday = (TextView) v.findViewById(R.id.friday);
			viewHolder.saturday = (TextView) v.findViewById(R.id.saturday);
			viewHolder.sunday = (TextView) v.findViewById(R.id.sunday);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ContentViewHolderItem) v.getTag();
		}

		initLayout(v, color);

		// A stored card shows the in_db section; any other card shows not_in_db. Both branches set
		// visibility, so a recycled row never keeps the previous state.
		if (item.isInDb()) {
			v.findViewById(R.id.in_db).setVisibility(View.VISIBLE);
			v.findViewById(R.id.not_in_db).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.in_db).setVisibility(View.GONE);
			v.findViewById(R.id.not_in_db).setVisibility(View.VISIBLE);
		}

		// getDay indexes run 0 = Monday through 6 = Sunday, and each day gets the active marker or
		// the off marker.
		if (item.getDay(0)) {
			viewHolder.monday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.monday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		if (item.getDay(1)) {
			viewHolder.tuesday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.tuesday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		if (item.getDay(2)) {
			viewHolder.wednesday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.wednesday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		if (item.getDay(3)) {
			viewHolder.thursday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.thursday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		if (item.getDay(4)) {
			viewHolder.friday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.friday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		if (item.getDay(5)) {
			viewHolder.saturday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.saturday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		if (item.getDay(6)) {
			viewHolder.sunday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday, 0, 0, 0);
		} else {
			viewHolder.sunday.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.neg_promoweekday_off, 0, 0, 0);
		}

		// The pager and its indicator are set up only for stored cards; unstored cards skip this
		// block.
		if (item.isInDb()) {

			int finalWidth = Utility.getCardViewPagerWidth(mContext);

			ArrayList<CardContentItem> contents = item.getContents();
			if (contents == null) {
				contents = new ArrayList<CardContentItem>();
			}

			// The transition effect is set on each bind here, since the holder branch above does
			// not set it.
			viewHolder.viewPager
					.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
			adapter = new JazzyCardViewPagerAdapter(mContext, contents,
					finalWidth, viewHolder.viewPager);

			adapter.setCardName(item.getTitle());
			adapter.setShopid(shopID);
			adapter.setCardColor(color);
			adapter.setStampListener(mContext);
			adapter.setFullScreenListener(mContext);
			viewHolder.viewPager.setAdapter(adapter);

			ViewPagerIndicator indic = (ViewPagerIndicator) v
					.findViewById(R.id.viewpager_indicator);

			// The indicator is attached after setAdapter so it can read the page count of the new
			// adapter.
			indic.setViewPager(viewHolder.viewPager);
		}

		LinearLayout addCard = (LinearLayout) v.findViewById(R.id.add_card);
		// The listener is set again on every bind so a recycled row reports the card id of its
		// current item.
		addCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.addCard(item.getCardId());
			}
		});

		final TextView tView = (TextView) v.findViewById(R.id.card_info);
		tView.setTypeface(HeldustryFTRegular);

		TextView tiView = (TextView) v.findViewById(R.id.title);
		tiView.setTypeface(HeldustryFTBlack);

		// A note counts as present only when it is neither "" nor the string "null".
		if (!item.getCardnote().equals("null") && !item.getCardnote().equals("")) {
			String link = "";
			if (item.getCarddescrlink() != null
					&& !item.getCarddescrlink().equals("null") && !item.getCarddescrlink().equals(""))
				link = " <a href=" + item.getCarddescrlink() + ">weblink</a>";
			// The note HTML is converted to plain text, and the weblink anchor is appended and
			// parsed again; for example a note "<b>Promo</b>" with link L becomes "Promo <a
			// href=L>weblink</a>", so only the anchor keeps markup.
			@SuppressWarnings("deprecation")
			final String linkedText = Html.fromHtml(item.getCardnote()) + link;
			tView.setText(Html.fromHtml(linkedText));
			// With a note present, the not-stored area's click listener is removed, and taps on
			// the note open the full-screen text instead.
			v.findViewById(R.id.not_in_db).setOnClickListener(null);
			tView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.fullScreen(linkedText,
								item.getCarddescrlink(), item.getCardId());
					}
				}
			});
		} else {
			// With no note, the info view is filled with a block of blank lines so the panel keeps
			// its size.
			String txt = "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           \n"
					+ "                                                                                           ";
			tView.setText(txt);
			// Clearing the note listener stops a recycled row from opening the note of another
			// card.
			tView.setOnClickListener(null);

			// Without a note, a tap on the not-stored area still opens full screen, with blank
			// text, no link and the card id.
			v.findViewById(R.id.not_in_db).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener
										.fullScreen(
												"                                                                                           ",
												"", item.getCardId());
							}
						}
					});
		}

		return v;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Both branches pass the row to the library's getView, which calls getTitleView and
		// getContentView.
		if (position == (getCount() - 1)) {
			return super.getView(position, convertView, parent);
		} else {
			return super.getView(position, convertView, parent);
		}
	}

	static class ContentViewHolderItem {
		JazzyViewPager viewPager;
		TextView monday;
		TextView tuesday;
		TextView wednesday;
		TextView thursday;
		TextView friday;
		TextView saturday;
		TextView sunday;
	}

	/**
	 * Sets the panel to card width and width / CardImgFactor height, then fills the background
	 * with the card colour.
	 */
	private void initLayout(LinearLayout v, int color) {
		int sWidth = Utility.getCardWidth(mContext);
		int height = (int) (sWidth / CardImgFactor);

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sWidth,
				height);

		v.setLayoutParams(p);

		final GradientDrawable shapeDrawable = (GradientDrawable) (v
				.getBackground().mutate());
		shapeDrawable.setColor(color);
	}

	public void setHeldustryFontRegular(TextView cornerText) {
		cornerText.setTypeface(HeldustryFTRegular);
	}

	public void setHeldustryFontBlack(TextView t) {
		t.setTypeface(HeldustryFTBlack);
	}

	/**
	 * Implemented by the owner of the list: addCard receives a card id, and fullScreen receives
	 * the text, link and card id to show.
	 */
	public interface AddCardListener {
		public void addCard(String id);

		public void fullScreen(String txt, String link, String id);
	}

	/**
	 * Must be called before content rows are bound for the id to reach the pager adapters.
	 */
	public void setShopId(String c2id) {
		this.shopID = c2id;
	}
}
