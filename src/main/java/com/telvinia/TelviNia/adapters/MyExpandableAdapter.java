/*
 * Builds the rows of an expandable wallet list in which each group is one card. The header shows
 * the card's title, subtitle and an edit button on the card's background colour. The single child
 * under each header shows an optional expiry line and a swipeable pager of the card's contents.
 * Header rows read from parentItems and content rows from childtems, both indexed by group
 * position. setInflater must run before any row is built, because it supplies the activity, the
 * listeners and the fonts that both view methods use.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.SettingsActivity;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.utils.Utility;

import java.util.ArrayList;

public class MyExpandableAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	/**
	 * parentItems sets the group count and feeds the headers, while childtems is read with the
	 * group position in getChildView, so the two lists must line up by index.
	 */
	private ArrayList<CardItem> parentItems, childtems;
	private ArrayList<CardItem> child;
	/**
	 * Width-to-height ratio of a card's content area; for example a card width of 1055 px gives a
	 * height of (int)(1055 / 2.11) = 500 px.
	 */
	private static final double CardImgFactor = 2.11;
	private Typeface HeldustryFTRegular, HeldustryFTBlack, FolksBold;
	private FragmentActivity activity;
	JazzyCardViewPagerAdapter.fullScreenListener fullScreenClickListener;
	StampAdapter.StampClickListener stampClickListener;
	/**
	 * A new pager adapter replaces this on every getChildView call, so it only refers to the most
	 * recently bound card.
	 */
	private JazzyCardViewPagerAdapter mPagerAdapter;

	public MyExpandableAdapter(ArrayList<CardItem> parents,
			ArrayList<CardItem> childern) {
		this.parentItems = parents;
		this.childtems = childern;
	}

	/**
	 * The activity passed here is stored three times: as the context, as the stamp listener and as
	 * the full-screen listener, so PortaFoglio must implement both listener types.
	 */
	public void setInflater(LayoutInflater inflater, PortaFoglio activity) {
		this.inflater = inflater;
		this.activity = activity;
		stampClickListener = activity;
		fullScreenClickListener = activity;
		HeldustryFTRegular = Typeface.createFromAsset(activity.getAssets(),
				"HeldustryFTRegular.ttf");
		HeldustryFTBlack = Typeface.createFromAsset(activity.getAssets(),
				"HeldustryFTBlack.ttf");
	}

	/**
	 * Shared between calls and overwritten each time a child row is bound; it only holds the
	 * colour of the last bound card.
	 */
	private int textColor;

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A recycled row arrives as convertView and keeps its holder in the view tag, so
		// findViewById runs only when a row is first inflated.
		LinearLayout v = (LinearLayout) convertView;
		final CardItem item = childtems.get(groupPosition);
		// Color.parseColor throws IllegalArgumentException if the back string is not a recognised
		// colour.
		final int color = Color.parseColor(item.getBack());
		ContentViewHolderItem viewHolder;

		if (v == null) {
			v = (LinearLayout) LayoutInflater.from(activity).inflate(
					R.layout.card_content_item, parent, false);
			viewHolder = new ContentViewHolderItem();

			viewHolder.other_title = (TextView) v
					.findViewById(R.id.other_title);
			viewHolder.viewPager = (JazzyViewPager) v.findViewById(R.id.pager);
			viewHolder.viewPager
					.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ContentViewHolderItem) v.getTag();
		}

		initLayout(v, color);

		if (item.isScadenza()) {
			viewHolder.other_title.setVisibility(View.VISIBLE);
			viewHolder.other_title.setTypeface(HeldustryFTRegular);
			// A literal "null" string is treated the same as a missing date, so such cards show
			// "Nessuna".
			if (item.getExpire() != null && !item.getExpire().equals("null")) {
				viewHolder.other_title.setText("Scadenza: "
						+ Utility.getFormatedDate(item.getExpire(), activity));
			} else {
				viewHolder.other_title.setText("Scadenza: Nessuna");
			}
		} else {
			viewHolder.other_title.setVisibility(View.GONE);
		}

		// setting textcolor
		int r = Integer.valueOf(item.getBack().substring(1, 3), 16);
		int g = Integer.valueOf(item.getBack().substring(3, 5), 16);
		int b = Integer.valueOf(item.getBack().substring(5, 7), 16);
		// r, g and b come from the back string in "#RRGGBB" form; for example "#FF8000" gives 255,
		// 128, 0, and the helper picks a text colour that contrasts with that brightness. A string
		// shorter than seven characters throws StringIndexOutOfBoundsException.
		textColor = Utility.GetColorBasedOnPerceivedBrightness(r, g, b, activity);

		viewHolder.other_title.setTextColor(textColor);
		viewHolder.viewPager = (JazzyViewPager) v.findViewById(R.id.pager);
		int finalWidth = Utility.getCardViewPagerWidth(activity);

		ArrayList<CardContentItem> contents = item.getContents();
		// Missing contents become an empty list, so the pager adapter always receives a list.
		if (contents == null) {
			contents = new ArrayList<CardContentItem>();
		}

		// A fresh adapter on every bind keeps a recycled row from showing the pages of the card it
		// showed before.
		mPagerAdapter = new JazzyCardViewPagerAdapter(activity, contents,
				finalWidth, viewHolder.viewPager);

		mPagerAdapter.setCardName(item.getTitle());
		mPagerAdapter.setCardColor(color);
		mPagerAdapter.setStampListener(stampClickListener);
		mPagerAdapter.setFullScreenListener(fullScreenClickListener);
		viewHolder.viewPager.setAdapter(mPagerAdapter);
		// Passing false jumps to the first page without a scroll animation, so a reused pager
		// never opens partway through another card.
		viewHolder.viewPager.setCurrentItem(0, false);

		return v;
	}

	static class ContentViewHolderItem {
		TextView other_title;
		JazzyViewPager viewPager;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each card has exactly one child, which is its content panel.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group id is 0, which is why hasStableIds returns false.
		return 0;
	}

	/**
	 * set group with image and text based on datamodel and groupposition
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		RelativeLayout v = (RelativeLayout) convertView;

		if (v == null) {
			v = (RelativeLayout) LayoutInflater.from(activity).inflate(
					R.layout.card_title_item, null);
		}

		// The header takes the same card width as the content panel, so the two line up when a
		// group is expanded.
		int sWidth = Utility.getCardWidth(activity);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sWidth,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		v.setLayoutParams(p);

		final CardItem item = parentItems.get(groupPosition);
		/* Setting backcolor */
		final GradientDrawable shapeDrawable = (GradientDrawable) (v
				.getBackground().mutate());
		// mutate() gives this row its own copy of the shape background, so changing its colour
		// does not recolour other rows that share the drawable.
		shapeDrawable.setColor(Color.parseColor(item.getBack()));

		final ImageView card_edit = (ImageView) v.findViewById(R.id.card_edit);
		ImageView card_edit_cover = (ImageView) v
				.findViewById(R.id.card_edit_cover);
		card_edit_cover.setBackgroundColor(Color.parseColor(item.getBack()));

		// The edit icon starts hidden, and a cover painted in the card colour sits in its place
		// until the icon is revealed.
		card_edit.setVisibility(View.INVISIBLE);
		card_edit_cover.setVisibility(View.VISIBLE);

		int r = Integer.valueOf(item.getBack().substring(1, 3), 16);
		int g = Integer.valueOf(item.getBack().substring(3, 5), 16);
		int b = Integer.valueOf(item.getBack().substring(5, 7), 16);

		int textColor = Utility.GetColorBasedOnPerceivedBrightness(r, g, b, activity);

		// When the contrast colour is black the card is light, so the edit bitmap is inverted to
		// stay visible.
		if (textColor == activity.getResources().getColor(R.color.black)) {
			Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(),
					R.drawable.port_edit);
			bmp = Utility.invert(bmp);
			card_edit.setImageBitmap(bmp);
		} else {
			card_edit.setImageResource(R.drawable.port_edit);
		}

		card_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The card titled "telvinia", matched without regard to case, opens settings;
				// every other card opens the editor with its id and the flag "new" set to false.
				if (item.getTitle().equalsIgnoreCase("telvinia")) {
					Intent i = new Intent(activity, SettingsActivity.class);
					activity.startActivity(i);
				} else {
					Intent intent = new Intent(activity, CardEditActivity.class);
					intent.putExtra("new", false);
					intent.putExtra("c2id", item.getId());
					activity.startActivity(intent);
				}
			}
		});

		// On expansion the edit icon appears 500 ms later through a handler on the current
		// thread's looper; a collapsed header hides it at once.
		if (isExpanded) {
			Handler handler = new Handler();
			Runnable r1 = new Runnable() {

				@Override
				public void run() {
					card_edit.setVisibility(View.VISIBLE);
				}
			};
			handler.postDelayed(r1, 500);
		} else {
			card_edit.setVisibility(View.GONE);
		}

		((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) v.findViewById(R.id.title)).setTextColor(textColor);
		((TextView) v.findViewById(R.id.title))
				.setTypeface(HeldustryFTBlack);

		// The subtitle is cleared when it holds the string "null", so a recycled header does not
		// keep the previous card's subtitle.
		if (!item.getSubtitle().equals("null")) {
			((TextView) v.findViewById(R.id.subtitle)).setText(item
					.getSubtitle());
			((TextView) v.findViewById(R.id.subtitle)).setTextColor(textColor);
			((TextView) v.findViewById(R.id.subtitle))
					.setTypeface(HeldustryFTRegular);
		}else{
			((TextView) v.findViewById(R.id.subtitle)).setText("");
		}

		return v;
	}

	/**
	 * Sizes a content row to the card width and to width / CardImgFactor in height, then fills its
	 * background with the card colour.
	 */
	private void initLayout(LinearLayout v, int color) {
		int sWidth = Utility.getCardWidth(activity);
		int height = (int) (sWidth / CardImgFactor);

		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(sWidth,
				height);

		v.setLayoutParams(p);

		final GradientDrawable shapeDrawable = (GradientDrawable) (v
				.getBackground().mutate());
		shapeDrawable.setColor(color);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

}
