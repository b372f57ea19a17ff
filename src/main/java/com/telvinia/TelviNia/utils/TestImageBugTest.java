/*
 * Background check started by a successful sync while the TEST flag reads "0". It collects the
 * cards that are on the server and have cardmaxstamp 0, and deletes any of their back images in
 * files/Cards smaller than 13 KB. It then calls Utility.SaveTESTToSdCard with "1".
 * getBitmapFromAsset is a separate helper.
 */
package com.telvinia.TelviNia.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telvinia.TelviNia.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TestImageBugTest implements Runnable {

	@Override
	public void run() {
		File CardsDir = new File(App.getAppContext().getFilesDir(), "Cards");
		File cardTest;
		String id;
		ArrayList<String> cardIdToControl = new ArrayList<String>();
		MyDb db = MyDb.getInstance(App.getAppContext());
		Cursor c = db.fetchCards();
		int onServerIndex = c.getColumnIndex("cardonserver");
		int maxstampIndex = c.getColumnIndex("cardmaxstamp");
		int idIndex = c.getColumnIndex("cardID");
		
		if (c.getCount() != 0) {
			c.moveToFirst();
	        while (c.isAfterLast() == false) {
	        	// cardonserver is compared as text and cardmaxstamp is read as an int; these are
	        	// the cards for which downloadRetroImage requests no back image.
	        	if (c.getString(onServerIndex).equals("true") && c.getInt(maxstampIndex) == 0){
	        		cardIdToControl.add(c.getString(idIndex));
	        	}
	        	c.moveToNext();
	        }
		} 
		c.close();
		
        Boolean test = false;
        for (int i = 0; i < cardIdToControl.size(); i++){
        	test = false;
        	id = cardIdToControl.get(i);
        	cardTest = new File(CardsDir, id + "_back.png" );
        	if (cardTest != null){
        	long fileSizeInBytes = cardTest.length();
        	// Convert the bytes to Kilobytes (1 KB = 1024 Bytes)
        	long fileSizeInKB = fileSizeInBytes / 1024;

        	// Integer division rounds down, so a 13311-byte file counts as 12 KB and is deleted,
        	// while 13312 bytes is kept; a missing file has length 0 and the delete does nothing.
        	if (fileSizeInKB < 13){ // delete back images smaller than 13 KB
        		cardTest.delete();
        	}}
        }
        Utility.SaveTESTToSdCard(App.getAppContext(), "1");
	}
		
		/**
		 * Decodes an asset file into a bitmap, returning null when the asset cannot be opened or
		 * read.
		 */
		public static Bitmap getBitmapFromAsset(Context context, String filePath) {
	        AssetManager assetManager = context.getAssets();

	        Bitmap bitmap = null;
	        try {
	            InputStream istr = assetManager.open(filePath);
	            bitmap = BitmapFactory.decodeStream(istr);
	            istr.close();
	        } catch (IOException e) {
	        }

	        return bitmap;
	    }
	}
