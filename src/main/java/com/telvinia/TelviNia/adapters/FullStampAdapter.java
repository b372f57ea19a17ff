/*
 * Builds the image list for a stamp card grid. The constructor parses a dash-separated descriptor,
 * then overwrites the total and stamp counts with the card stored in the database. createStamp
 * produces one bitmap per slot: filled slots overlay the numbered stamp drawables st_1, st_2, … on
 * a copy of the background, and the rest show the plain background. getView wraps each bitmap in a
 * square ImageView.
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

import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.utils.Utility;

import java.util.ArrayList;

public class FullStampAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<Bitmap> mImgs;
	private int stampDim,initStamp,stampNumber,totalback;
	private Bitmap stampBack;
	
	public FullStampAdapter(Context c,String stampData,Bitmap back) {
        mContext = c;
		// Descriptor fields are total-dash-first stamp-dash-stamp count-dash-cell size-dash-card
		// id; for "8-3-2-120-abc" the first pass gives stampNumber 3-1+2=4 and totalback 8+2=10
		// with cell size 120.
		String[] res = stampData.split("-");
		int oldInitStamp = Integer.valueOf(res[1]);
		// Numbering always restarts at 1, so the offset from the old first stamp is added to both
		// counts.
		initStamp = 1;
		int oldStampNumber = Integer.valueOf(res[2]);
		stampNumber= oldInitStamp-initStamp+oldStampNumber;
		totalback= Integer.valueOf(res[0])+(oldInitStamp-initStamp);
		
		stampDim=Integer.valueOf(res[3]);
		//controllo direttamente sul db
		{
			String id=res[4];
			CardItem card=Utility.getCardFromDb(mContext, id);
			// The card's number string, minus its first two characters, becomes the stamp count,
			// and getmaxstamp becomes the slot total; these replace the values parsed above.
			int num = Integer.valueOf(card.getNumber().substring(2));
			int maxnum = Integer.valueOf(card.getmaxstamp());
			totalback=maxnum;
			stampNumber=num;
		}
		stampBack = resizeSquareBitmap(back, stampDim);
		mImgs = createStamp(c, stampDim, initStamp, totalback, stampNumber, stampBack);
    }
	
	@Override
	public int getCount() {
		return mImgs.size();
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
		ImageView imageView;
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(stampDim, stampDim));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(6, 6, 6, 6);
        imageView.setImageBitmap(mImgs.get(position));
        return imageView;
	}
	
	public static ArrayList<Bitmap> createStamp(Context ctx,int dim,int init,int total,int stamp,Bitmap back){
		ArrayList<Bitmap> mImgs = new ArrayList<Bitmap>();
		Bitmap stampp;
		// s advances only on filled slots; with total 10 and stamp 4, slots 0–3 get st_1…st_4 and
		// slots 4–9 get the plain background.
		for(int s=init, j = 0; j<total;j++){
    		if(j<stamp){
    			stampp = resizeSquareBitmap(getStampBitmap(ctx,s), dim);
    			// A freshly scaled background is drawn on for each filled slot, so the shared back
    			// bitmap passed in stays unmarked.
    			stampp = mergeImage(stampp, resizeSquareBitmap(back, dim));
    			mImgs.add(stampp);
    			s++;
    		}
    		else
    			mImgs.add(back);
        }
		return mImgs;
	}
	
	private static Bitmap resizeSquareBitmap(Bitmap bm,int w) {  
		//setting it square
		int newWidth = w;
		int newHeight = w;
		Bitmap resized = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		return resized;
	} 
	/**
	 * Draws smallImage at the top-left of largeImage and returns largeImage itself, which is
	 * therefore modified in place.
	 */
	public static Bitmap mergeImage(Bitmap smallImage,Bitmap largeImage){
		Canvas comboImage = new Canvas(largeImage);
        comboImage.drawBitmap(smallImage, 0, 0, null);
        return largeImage;
	}
	
	private static Bitmap getStampBitmap(Context ctx,int s){
		String uri = "drawable/st_"+s;
		// Looks up the drawable by name at runtime, so a stamp number with no matching st_N
		// resource leaves the lookup without a valid id.
		int imageResource = ctx.getResources().getIdentifier(uri, null, ctx.getPackageName());
		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), imageResource);
    	return bmp;
	}
}
