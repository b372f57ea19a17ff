/*
 * Fills a grid with ten identical empty stamp cells. The constructor scales the background bitmap
 * once to a dim×dim square and stores the same instance ten times. getView builds a fresh
 * ImageView at that size for each position.
 */
package com.telvinia.TelviNia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telvinia.TelviNia.utils.Utility;

import java.util.ArrayList;

public class EmptyStampAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<Bitmap> mImgs;
	/**
	 * Side length in pixels used both for scaling the background and for each cell's layout size.
	 */
	private int stampDim;
	private Bitmap stampBack;
	
	public EmptyStampAdapter(Context c,int dim,Bitmap back) {
        mContext = c;
        stampDim = dim;
        stampBack = Utility.resizeBitmap(back, dim, dim);
        mImgs = new ArrayList<Bitmap>();
        for(int j = 0; j<10; j++)
    		mImgs.add(stampBack);
    }
	@Override
	public int getCount() {
		// Fixed at ten, which matches the ten entries added in the constructor.
		return 10;
	}
	@Override
	public Object getItem(int position) {
		return mImgs.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call, so convertView is never reused.
		ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new AbsListView.LayoutParams(stampDim, stampDim));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setPadding(6, 6, 6, 6);
        imageView.setImageBitmap(mImgs.get(position));
        return imageView;
	}

}
