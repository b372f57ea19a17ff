/*
 * Builds a grid of stamp-card cells. The constructor parses a dash-separated settings string,
 * scales the background to a square cell and precomputes one bitmap per cell with createStamp,
 * which also decides whether the card is full. getCount and getView read that result, and add a
 * trailing button cell that calls the listener's addBollini when the card is not full.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telvinia.TelviNia.R;

import java.util.ArrayList;

public class StampAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Bitmap> mImgs = new ArrayList<Bitmap>();
	private boolean IS_FULL = false;
	private int stampDim;
	private int initStamp;
	private int totalback;
	private Bitmap stampBack;
	private int stampNumber;

	StampAdapter.StampClickListener mListener;

	public interface StampClickListener {
		void addBollini();
	}

	public StampAdapter(Context context, String stampData, Bitmap background, StampAdapter.StampClickListener listener) {

		mContext = context;
		// stampData: "totalback-initStamp-stampNumber-stampDim"
		String[] res = stampData.split("-");
		totalback = Integer.valueOf(res[0]);
		initStamp = Integer.valueOf(res[1]);
		stampNumber = Integer.valueOf(res[2]);
		stampDim = Integer.valueOf(res[3]);

		stampBack = resizeSquareBitmap(background, stampDim);
		// This call sets IS_FULL, so it must run before getCount is used.
		mImgs = createStamp(context,stampDim,initStamp,totalback,stampNumber,stampBack);
		
		mListener = listener;
	}

	@Override
	public int getCount() {
		int retV;
		// An extra cell holds the "add stamp" button unless the card is full
		if (IS_FULL){
			retV = mImgs.size();
		}else{
			retV = mImgs.size() + 1;
		}
		return retV;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is built on every call and convertView is not reused. The cell at index
		// mImgs.size() exists only when getCount added the extra slot, so that cell is the button.
		ImageView imageView = new ImageView(mContext);

		imageView.setLayoutParams(new AbsListView.LayoutParams(stampDim,stampDim));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setPadding(6, 6, 6, 6);

		if (position == mImgs.size()) {
			imageView.setImageResource(R.drawable.bt_stamp);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.addBollini();
					}
				}
			});

		} else {
			imageView.setImageBitmap(mImgs.get(position));
		}

		return imageView;
	}

	public ArrayList<Bitmap> createStamp(Context context, int stampDim, int initStamp, int totalback, int stampNumber, Bitmap stampBack){

		ArrayList<Bitmap> mImgs = new ArrayList<Bitmap>();
		int s = initStamp;

		// A full card with more than 5 cells shows only the second half
		if(totalback == stampNumber){
			IS_FULL = true;
			if(totalback > 5){
				s = s+5;
				stampNumber = totalback/2;
				totalback = totalback/2;
			}
		}
		else
			IS_FULL = false;

		for(int i = 0; i < totalback; i++){

			if (i < stampNumber){

				Bitmap stamp = getStampBitmap(context,s);
				stamp = resizeSquareBitmap(stamp, stampDim);
				Bitmap stampBack1 = resizeSquareBitmap(stampBack, stampDim);

				Bitmap bmp = mergeImage(stamp, stampBack1);
				mImgs.add(bmp);
				s++;
			}
			else
				mImgs.add(stampBack);
		}
		return mImgs;
	}

	private static Bitmap resizeSquareBitmap(Bitmap bm, int stampDim){
		int newWidth = stampDim;
		int newHeight = stampDim;
		Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		return resized;
	}

	public static Bitmap mergeImage(Bitmap smallImage, Bitmap largeImage) {
		// Draws the stamp at the top-left corner onto largeImage itself and returns that same
		// bitmap, so the caller's background is changed in place.
		Canvas canvas = new Canvas(largeImage);
		canvas.drawBitmap(smallImage, 0, 0, null);
		return largeImage;
	}

	private static Bitmap getStampBitmap(Context context, int s){
		// The image is looked up by name at run time, so a drawable named st_ followed by the
		// number must exist for each number used.
		String uri = "drawable/st_"+s;
		int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), imageResource);
		return bmp;
	}


}
