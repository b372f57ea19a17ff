/*
 * Pager adapter that shows a carousel of promotion images inside a JazzyViewPager. instantiateItem
 * inflates a page, asks RemoteImageCache for the promo image and falls back to a bundled
 * placeholder, adds a corner overlay when there is more than one promo, and registers the page
 * with the pager by position. Tapping an image sends a tracking request carrying the device UUID,
 * GPS position and promo id, then opens the promo link in a viewing app. The pager must be set
 * with setmJazzy before any page is created, because instantiateItem and destroyItem both call it.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.Promo;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.Utility;
import com.telvinia.TelviNia.utils.idm.ImageInfo;
import com.telvinia.TelviNia.utils.idm.RemoteImageCache;

import java.util.List;

public class ImageSlideAdapter extends PagerAdapter {
	
	/**
	 * Static and overwritten by each constructor call, so every instance shares the same ratio.
	 */
	public static float IMG_FACTOR;
	FragmentActivity activity;
	/**
	 * Pager used to register and look up page views by position; it stays null until setmJazzy is
	 * called.
	 */
	private JazzyViewPager mJazzy;
	List<Promo> promos;
	RemoteImageCache imageLoader;
	/**
	 * Holds the most recently inflated page's image view; each instantiateItem call overwrites it.
	 */
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	
	public ImageSlideAdapter(FragmentActivity activity, List<Promo> promos){
		this.activity = activity;
		this.imageLoader = RemoteImageCache.getPromoIdm(activity);
		this.promos = promos;
		// height / width ratio of the promo image
		IMG_FACTOR = (float) 0.5135135;
	}
	@Override
	public int getCount() {
		return promos.size();
	}
	@Override
    public View instantiateItem(ViewGroup container, int position) {
		
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.vp_img_promo,container, false);

		mImageView = (ImageView) view.findViewById(R.id.card_img);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// The spinner starts hidden, and the ImageInfo passed to the loader receives the same
		// view.
		mProgressBar.setVisibility(View.INVISIBLE);
		
	    // Final so that the click listener keeps this page's promo even after mImageView is
	    // reassigned for other pages.
	    final Promo p = promos.get(position);
	    
		mImageView.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Location mLoc = Utility.setupGPS(activity,false);
				String gps = "";
				// Without a location fix the coordinates are sent as "0,0"; otherwise the value is
				// latitude and longitude joined by a comma.
				if(mLoc == null)
					gps = "0,0";
				else{
					String mLat = Double.toString(mLoc.getLatitude());
					String mLng = Double.toString(mLoc.getLongitude());
					gps = new StringBuilder(mLat).append(",").append(mLng).toString();
				}
				// Tracking URL has the form LINK_PromoClic + "uuid=…&gps=lat,lng&promo=id", fired
				// asynchronously before the link is opened.
				String l = new StringBuilder(Constants.LINK_PromoClic).append("uuid=")
						.append(Utility.LoadUIIDFromDb(activity)).append("&gps=").append(gps)
						.append("&promo=").append(p.getPromoID()).toString();
				new AsyncHttpRequest().execute(l);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(p.getPromoclicklink()));
				activity.startActivity(i);
			}
		});
	    ImageInfo imageInfo =  new ImageInfo();
		imageInfo.id = p.getPromoID();
		// Width is the card pager width plus 20dp in pixels; height follows the ratio, so a 700px
		// width gives (int)(700×0.5135135)=359px.
		imageInfo.width = Utility.getCardViewPagerWidth(activity)+(int) Utility.convertDpToPixel(20,activity);
		imageInfo.height = (int) (imageInfo.width*IMG_FACTOR);
		imageInfo.imageUrl = p.getPromolink();
		imageInfo.format = Bitmap.CompressFormat.PNG;
		imageInfo.quality = 100;
		imageInfo.sample = false;
		imageInfo.imageView = mImageView;
		imageInfo.progressBar = mProgressBar;
		// A null bitmap means no image is available yet, so the placeholder below is shown in its
		// place.
		Bitmap b = imageLoader.getImage(imageInfo);
		//Setting promo image
		Bitmap promo_image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.neg_promo);
		Bitmap scaled_promoBitmap = Utility.resizeBitmap(promo_image, imageInfo.width, imageInfo.height);
		if(b!=null){
			Bitmap scaled_Bitmap = Utility.resizeBitmap(b, imageInfo.width, imageInfo.height);
			mImageView.setImageBitmap(scaled_Bitmap);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		else
			mImageView.setImageBitmap(scaled_promoBitmap);
		
		ImageView swapCorner = (ImageView)view.findViewById(R.id.swapCorner);
		Bitmap swap_image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.neg_angolopromo_full);
		Bitmap newB = Utility.resizeBitmap(swap_image, imageInfo.width, imageInfo.height);
		swapCorner.setImageBitmap(newB);
		// The corner overlay only appears when there is something to swipe to; with a single promo
		// it is removed from layout.
		if(promos.size()>1)
			swapCorner.setVisibility(View.VISIBLE);
		else
			swapCorner.setVisibility(View.GONE);
		view.setTag(position);
		container.addView(view);
		// Registering the view by position is what lets destroyItem find the same view again.
		mJazzy.setObjectForPosition(view, position);
		return view;
    }
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view registered for this position rather than the object the pager hands
        // back.
        container.removeView(mJazzy.findViewFromObject(position));
    }
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so plain identity is the right match.
		return view == object;
	}
	
	public JazzyViewPager getmJazzy() {
		return mJazzy;
	}
	public void setmJazzy(JazzyViewPager mJazzy) {
		this.mJazzy = mJazzy;
	}
}
