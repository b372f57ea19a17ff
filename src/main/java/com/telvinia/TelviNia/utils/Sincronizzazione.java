/*
 * Runs a sync as an AsyncTask and then settles local state according to the result string.
 * doInBackground passes the sync link, built once in the constructor, to Utility.performSyncro.
 * onPostExecute matches the returned string against the ESITO constants: it shows the web-login
 * dialog, reports a redirect, or, on success, prunes unowned card files, syncs Dropbox and may
 * start a one-off image check. The static update helpers write server JSON into MyDb through the
 * static ctx, so a Sincronizzazione must be constructed before they are called; the getters read
 * the stored rows back as backup strings.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.telvinia.TelviNia.App;
import com.telvinia.TelviNia.utils.idm.ImageCacheListener;
import com.telvinia.TelviNia.utils.idm.ImageInfo;
import com.telvinia.TelviNia.utils.idm.RemoteImageCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sincronizzazione extends AsyncTask<String, String, String> {
    /**
     * Result strings that onPostExecute compares against the value returned by doInBackground; any
     * other string, including no_internet, only leads to mListener.finish.
     */
    public final static String ESITO_NO_INTERNET = "no_internet" ;
    public final static String ESITO_WEB_LOGIN = "web_login" ;
    public final static String ESITO_REDIRECT = "limit" ;
    public final static String ESITO_SUCCESS = "success" ;
    /**
     * When false, the web-login dialog is not shown even if the result asks for it; when true, it
     * is shown only on a Wi-Fi connection.
     */
    private boolean WEB_LOGIN = false;
    
    /** Activity used for all sync operations. */
    static Activity ctx;
    /**
     * Built once from the constructor's activity and reused by doInBackground of this instance.
     */
    private String LINK_SyncroComplete;
    /**
     * Overwrites the shared static ctx, so from then on the static helpers work against this
     * activity, even for older instances still running.
     */
    public Sincronizzazione(Activity context, boolean weblogin, SincrofinishListener lis){
    	this.WEB_LOGIN = weblogin;
        ctx = context;
        this.mListener = lis;
        this.LINK_SyncroComplete = Utility.buildSincroLink(context);
    }
    
    /**
     * Outcome callbacks; on the redirect result finishWithRedirect is called first and finish
     * right after it.
     */
    public interface SincrofinishListener {
    	/**
         * Async Task finished.
         */
        public void finish();
        
        /**
         * Async Task finished with the limit result.
         */
        public void finishWithRedirect();

    }

    public Sincronizzazione.SincrofinishListener mListener;
    /**
     * Holds the text read from the TEST file during a successful run: an empty value is rewritten
     * as "0", and "0" starts the image check.
     */
    String testFlag;
    
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    }
    
	@Override
	protected String doInBackground(String... args) {
		
		// The execute arguments are ignored; only the returned string decides which branch of
		// onPostExecute runs.
		return Utility.performSyncro(ctx, LINK_SyncroComplete);
	}
	
	@Override
	protected void onPostExecute(final String result) {
		
		 if (result.equals(ESITO_WEB_LOGIN)){
			 ConnectivityManager connManager;
			 boolean isWifi = true;
			 connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	           // For example, weblogin false on Wi-Fi sets isWifi to false, so no dialog is shown.
	           if(WEB_LOGIN && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) { 
	        	   isWifi = true;
            }
	            else {
	        	   isWifi = false;
	            }

   			if (isWifi) {
				if (ctx == null){
					// fall back to the current activity
					ctx = App.getCurrentActivity();
				}
   				Utility.webLoginDialog(ctx);
   			}
		 }
		 
		 else if (result.equals(ESITO_REDIRECT)){
			 if (mListener != null) {
				 // The branch does not return, so finish is still called below.
				 mListener.finishWithRedirect();
			 }
		 }
		 
		 else if (result.equals(ESITO_SUCCESS)){
			 // removeExtention reduces each file name in files/Cards to the card id that
			 // isCardOwned and deleteCardsFromId expect.
			 File CardsDir = new File(ctx.getFilesDir(), "Cards");
			 File[] myFiles;
			 myFiles = CardsDir.listFiles();
				
	            DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(ctx.getApplicationContext(),ctx);
				MyDb db = MyDb.getInstance(ctx);
				// listFiles gives null when the directory is missing, and then nothing is pruned.
				if (myFiles != null){
				for(int i=0;i<myFiles.length;i++) {
					// For an unowned card, its db rows, the local file and the Dropbox file with
					// the same name are all removed; a front and a back image of one card each
					// pass through here separately.
					if (!Utility.isCardOwned(ctx, removeExtention(myFiles[i]))){
						db.deleteCardsFromId(removeExtention(myFiles[i]));
						myFiles[i].delete();
						dbm.deleteFile(myFiles[i].getName());
					}
				}
				}
				
				/// Dropbox sync
				try {
					// Runs after the pruning, so the deletions above happen first.
					dbm.dropboxSync();
				} catch (IOException e) {
					Log.e("Sincro", "File not found: " + e.toString());
				}
				
				//TestImageBugTest
				File dir = new File(Environment.getExternalStoragePublicDirectory("Android"),"telvinia");
				String filename = "TEST";
				File f = new File(dir + File.separator + filename);
				if (!f.exists()){
					Utility.SaveTESTToSdCard(ctx, "0");
				} 
				// Checked again because the call above may have created the file; if it still does
				// not exist, the check is skipped for this run.
				if (f.exists()){
					StringBuilder text = new StringBuilder();
				    try {
				        BufferedReader in = new BufferedReader(new FileReader(f));
				        String line;

				        try {
				            // Lines are joined without separators, so a file holding "0" on one
				            // line reads as "0".
				            while ((line = in.readLine()) != null) {
				                text.append(line);
				            }
				        } finally {
				            in.close();
				        }
				        testFlag = text.toString();
				        if (testFlag.equals("")){
				        	testFlag = "0";
				        	Utility.SaveTESTToSdCard(ctx, testFlag);
				        }
				        else if (testFlag.equals("0")){
				        	// Runs on its own thread because it scans the cards table and the
				        	// files, while onPostExecute runs on the main thread.
				        	Thread test = new Thread(new TestImageBugTest());
				        	test.start();
				        }
				    } catch (FileNotFoundException e) {
				        // Error, file not found
				    	Log.e("Sincro", "File not found: " + e.toString());
					} catch (IOException e) {
				        // Error, can not read file
				    	Log.e("Sincro", "Can not read file: " + e.toString());
				    }
				}
		 }
		 // Reached for every result, including no_internet and unknown strings.
		 if (mListener != null) {
           mListener.finish();
		 }
	}
	
	
	
	/**
	 * Turns a card file into its card id: the name is cut at the last period, then at the last
	 * underscore. For example, "123_back.png" gives "123_back" and then "123", and "abc.png" gives
	 * "abc". A name whose only period is at index 0, such as ".png", is kept whole. An underscore
	 * at index 0 is kept, so "_x.png" gives "_x". A directory returns its name unchanged.
	 */
	public static String removeExtention(File f) {
		String renamed;
		 
        if (f.isDirectory()) {
            renamed = f.getName();
        } else {
            String name = f.getName();
            int lastPeriodPos = name.lastIndexOf('.');
            if (lastPeriodPos <= 0) {
                renamed = name;
            } else {
                renamed = name.substring(0, lastPeriodPos);
                lastPeriodPos = renamed.lastIndexOf('_');
                if (lastPeriodPos > 0) {
                	renamed = renamed.substring(0, lastPeriodPos);
                }
            }
        }
        return renamed;
	}
	
	/**
	 * Replaces the whole subscribed-shops table: all rows are cleared first, then one row is
	 * inserted per element from its c2id and c2name keys. An empty array leaves the table empty; a
	 * missing key throws JSONException after the earlier rows were inserted.
	 */
	public static void updateUserShops(JSONArray userShops) throws JSONException{
		MyDb db = MyDb.getInstance(ctx);
		// to recreare table
		db.cancellaTuttiNegoziIscriti();
		
		for (int i = 0; i < userShops.length(); i++) {
	        JSONObject c = userShops.getJSONObject(i);

	        // Storing each json item in variable
	        String shopId = c.getString("c2id");
	        String shopName = c.getString("c2name");


	        db.insertNegozioIscritto(shopId, shopName);
	         
		}
	}
	
	
	/**
	 * Upserts each card's per-user fields: fetchCard by cardID decides between updateUserCard and
	 * insertCard, so a repeated id updates the same row. A missing key makes getString throw
	 * mid-loop, leaving the earlier cards written.
	 */
	static void updateUsercards(JSONArray usercards) throws JSONException {
		for (int i = 0; i < usercards.length(); i++) {
	        JSONObject c = usercards.getJSONObject(i);

	        // Storing each json item in variable
	        String cardId = c.getString("cardID");
	        String cardname = c.getString("cardname");
	        String cardholder = c.getString("cardholder");
	        String cardonserver = c.getString("cardonserver");
	        String cardpoint = c.getString("cardpoint");
	        String cardpointall = c.getString("cardpointall");
	        String cardsaved = c.getString("cardsaved");
	        String cardsavedall = c.getString("cardsavedall");
	        String cardnumber = c.getString("cardnumber");
	        String cardexpire = c.getString("cardexpire");
	        String cardbackground = c.getString("cardbackground");
	        String carddata = c.getString("carddata");

	        MyDb db = MyDb.getInstance(ctx);
	        // check if the id is already present
	        Cursor checkExist = db.fetchCard(cardId);
	        if (checkExist.getCount() != 0){
	        	db.updateUserCard(cardId, cardname, cardholder, cardonserver, cardpoint,cardpointall, 
						cardsaved, cardsavedall, cardnumber, cardexpire, 
						cardbackground, carddata);
	        }
	        else {
	        	db.insertCard(cardId, cardname, cardholder, cardonserver, cardpoint,cardpointall, 
						cardsaved, cardsavedall, cardnumber, cardexpire, 
						cardbackground, carddata);
	        }
	        // A new cursor is opened for each card, so it is closed inside the loop.
	        checkExist.close();
		}

	}

	/**
	 * For each card definition, it requests the front and back images, upserts the card row, then
	 * sets cardholder and cardonserver to "true".
	 */
	static void updateCards(JSONArray cards) throws JSONException {
		RemoteImageCache idm = RemoteImageCache.getIdm(ctx);
		for (int i = 0; i < cards.length(); i++) {
	        JSONObject c = cards.getJSONObject(i);

	        // Storing each json item in variable
	        String cardId = c.getString("cardID");
	        // The name arrives as HTML; fromHtml decodes entities and drops tags before the name
	        // is stored.
	        String cardname = Html.fromHtml(c.getString("cardname")).toString();
	        String cardc1name = c.getString("cardc1name");
	        String cardc1note = c.getString("cardc1note");
	        String cardmaxstamp = c.getString("cardmaxstamp");
	        String cardexpire = c.getString("cardexpire");
	        String carddescr = c.getString("carddescr");
	        String carddescrlink = c.getString("carddescrlink");
	        String cardlogolink = c.getString("cardlogolink");
	        String cardlogohilink = c.getString("cardlogohilink");
	        
	        // Both image requests are made before cardbackground and cardlock are read, so a card
	        // missing either key still has its images requested before the JSONException.
	        downloadFrontImage(cardId, cardlogohilink, idm);
			
			downloadRetroImage(idm, cardlogolink, cardmaxstamp, cardId);
	        String cardbackground = c.getString("cardbackground");
	        String cardlock = c.getString("cardlock");
	        MyDb db = MyDb.getInstance(ctx);
			
	        // check if the id is already present
	        Cursor checkExist = db.fetchCard(cardId);
	        if (checkExist.getCount() != 0){
	        	// Boolean.valueOf gives true only for the text "true", ignoring case; any other
	        	// value stores false.
	        	db.updateCard(cardId, cardname, cardc1name, cardc1note, cardmaxstamp, 
						cardexpire, carddescr,carddescrlink, cardlogolink, 
						 cardlogohilink, 
						cardbackground, Boolean.valueOf(cardlock));
	        }
	        else {
	        	db.insertCard(cardId, cardname, cardc1name, cardc1note, cardmaxstamp, 
						cardexpire, carddescr,carddescrlink, cardlogolink, 
						 cardlogohilink, 
						cardbackground, Boolean.valueOf(cardlock));
	        }
	        checkExist.close();
	        // initialize the cardholder and cardonserver flags
	        String cardholder = String.valueOf(true); 
	        String cardonserver = String.valueOf(true);
	        db.updateCard(cardId, cardholder, cardonserver);
		}
	}

	/**
	 * Requests the back image under the id cardId + "_back", square at the view pager width; when
	 * cardmaxstamp is "0", no request is made.
	 */
	private static void downloadRetroImage(RemoteImageCache idm,
			String cardlogolink, String cardmaxstamp, String cardId) {
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.width = Utility.getCardViewPagerWidth(ctx);
		imageInfo.id = cardId + "_back";
		
		if  (cardmaxstamp.equals("0")) {
			// no background
		}
		else {
			imageInfo.height = imageInfo.width;
			imageInfo.imageUrl =  cardlogolink;
			imageInfo.format = Bitmap.CompressFormat.PNG;
			imageInfo.quality = 100;
			imageInfo.sample = true;
			
			// On success, notifies receivers registered for Constants.idmBroadCastFilter with the
			// image id in the c2card extra, then uploads id + ".png" to Dropbox; an IOException
			// from the upload is ignored.
			imageInfo.listener = new ImageCacheListener() {
				@Override
				public void onFailure(Throwable error, ImageInfo imageInfo) {
					super.onFailure(error, imageInfo);
				}
				
				@Override
				public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
					// use a broadcast receiver
					Intent intent = new Intent();
					intent.putExtra("c2card", imageInfo.id);
					intent.setAction(Constants.idmBroadCastFilter);
			        ctx.sendBroadcast(intent);
			        // here we upload on dropbox
					DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(ctx.getApplicationContext(),ctx);
					try {
						dbm.uploadFile(imageInfo.id + ".png");
					} catch (IOException e) {
				
						
					}
				}
			};

			idm.getImage(imageInfo);
		}
	}

	/**
	 * Works like the back request but uses the card id itself and the hi-res link, and runs
	 * whatever the cardmaxstamp value.
	 */
	private static void downloadFrontImage(String cardId, String cardlogohilink,
			RemoteImageCache idm) {
		
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.width = Utility.getCardViewPagerWidth(ctx);
		imageInfo.height = imageInfo.width;
		imageInfo.id = cardId;
		imageInfo.imageUrl =  cardlogohilink;
		imageInfo.format = Bitmap.CompressFormat.PNG;
		imageInfo.quality = 100;
		imageInfo.sample = true;
		
		imageInfo.listener = new ImageCacheListener() {
			@Override
			public void onFailure(Throwable error, ImageInfo imageInfo) {
				super.onFailure(error, imageInfo);
			}
			
			@Override
			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
				// use a broadcast receiver
				Intent intent = new Intent();
				intent.putExtra("c2card", imageInfo.id);
				intent.setAction(Constants.idmBroadCastFilter);
		        ctx.sendBroadcast(intent);
		        // here we upload on dropbox
				DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(ctx.getApplicationContext(),ctx);
				try {
					dbm.uploadFile(imageInfo.id + ".png");
				} catch (IOException e) {
			
					
				}
			}
		};

		idm.getImage(imageInfo);
	}
	
	
	/**
	 * Only element 0 is used: the user table is emptied and the single row inserted again. An
	 * empty array or a missing key throws JSONException before the delete, so the old row is kept.
	 */
	static void updateOrInsertUser(JSONArray user) throws JSONException {
		// tableUser has one row ONLY
		JSONObject c = user.getJSONObject(0);
				
		// Storing each json item in variable
		String id = c.getString("userid");
		String uType = c.getString("usertype");
		String uDev = c.getString("userdevice");
		String uC2Num = c.getString("userc2number");
		String uSaved = c.getString("usersaved");
		String uSavedAll = c.getString("usersavedall");
		String uCoin = c.getString("usercoin");
		String uRes = c.getString("userdresearch");
		String uResLimit = c.getString("userresearchlimit");
		String uCardLimit = c.getString("usercardlimit");
		String uMail = c.getString("usermail");
		String uMailAdv = c.getString("usermailadv");
		String uPhone = c.getString("userphone");
		String uPhoneAdv = c.getString("userphoneadv");
		String uTime = c.getString("usertime");
		String uCity = c.getString("usercity");
		String uLegalTime = c.getString("userlegaltime");
		String uCardVer = c.getString("usercardver");
		String uBckVer = c.getString("userbackupver");
		MyDb db = MyDb.getInstance(ctx);
		
		// inizialmente si cancellano tutti gli user (non ha senso fare update)
		db.deleteallUsers();

		long result = db.insertUser(id, uType, uDev, uC2Num, 
				uSaved, uSavedAll, uCoin, uRes, uResLimit, 
				uCardLimit, uMail, uMailAdv, uPhone, uPhoneAdv,
				uTime, uCity, uLegalTime, uCardVer, uBckVer);

		// A -1 result is only logged, so the table stays empty after the delete.
		if (result == -1) {
			Log.d("Table user", "error inserting user: " + id);
		}
	}

	
	/**
	 * Reads usercardver from the first user row, or returns "0" when the table is empty.
	 */
	static String getUsercardverFromDb(Context ctx){
		String usercardver = "0";
		MyDb db = MyDb.getInstance(ctx);
		Cursor cursor = db.fetchUsers();
		int usercardverIndex = cursor.getColumnIndex("usercardver");
		
		cursor.moveToFirst();
		if (cursor.getCount() != 0){
			usercardver = cursor.getString(usercardverIndex);
		} 
		cursor.close();
		return usercardver;
	}
	
	/**
	 * Same lookup as getUsercardverFromDb, but for userbackupver, also defaulting to "0".
	 */
	static String getUserbackupverFromDb(Context ctx){
		String userbackupver = "0";
		MyDb db = MyDb.getInstance(ctx);
		Cursor cursor = db.fetchUsers();
		int userbackupverIndex = cursor.getColumnIndex("userbackupver");
		
		cursor.moveToFirst();
		if (cursor.getCount() != 0){
			userbackupver = cursor.getString(userbackupverIndex);
		}
		cursor.close();
		return userbackupver;
	}
	
	
	
	/**
	 * Lists the ids of cards whose cardholder and cardonserver are both "true", with a bar before
	 * the first id and after each one: ids 5 and 9 give "|5|9|". With no such card, it returns the
	 * empty string rather than "|".
	 */
	static String getCardbkFromDb(Context ctx) {
		String Cardbk = "";
		MyDb db = MyDb.getInstance(ctx);
		
		String cardholderOldValue = String.valueOf(true); 
		String cardonserverOldValue = String.valueOf(true);
		Cursor cursor = db.fetchCardbk(cardholderOldValue, cardonserverOldValue);
		int idIndex = cursor.getColumnIndex("cardID");
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return Cardbk;
		}

		Cardbk = "|";
		while (cursor.isAfterLast() == false) {
			
			Cardbk +=  cursor.getString(idIndex) + "|";
			cursor.moveToNext();
		}
		cursor.close();
		
		return Cardbk;
	}
	
	/**
	 * Builds one record per held card with non-null carddata; the fields are joined by spaces and
	 * each record ends in "|". Fields: id, holder and onserver as 1/0, point, pointall, saved,
	 * savedall, number, expire followed by a space when set, then the data. For example, card 7,
	 * held and on server, points 3 and 10, saved 1 and 2, number X, no expiry and data D gives "7
	 * 1 1 3 10 1 2 X D|".
	 */
	static String getPointbkFromDb(Context ctx){
		String Pointbk = "";
		MyDb db = MyDb.getInstance(ctx);
		
		String cardholderValue = String.valueOf(true); 
		Cursor cursor = db.fetchCardbk(cardholderValue);
		
		int idIndex = cursor.getColumnIndex("cardID");
		int nameIndex = cursor.getColumnIndex("cardname");
		int backIndex = cursor.getColumnIndex("cardbackground");
		int cardholderIndex = cursor.getColumnIndex("cardholder");
		int cardonserverIndex = cursor.getColumnIndex("cardonserver");				
		int cardpointIndex = cursor.getColumnIndex("cardpoint");				
		int cardpointallIndex = cursor.getColumnIndex("cardpointall");				
		int cardsavedIndex = cursor.getColumnIndex("cardsaved");				
		int cardsavedallIndex = cursor.getColumnIndex("cardsavedall");
		int cardnumberIndex = cursor.getColumnIndex("cardnumber");
		int cardexpireIndex = cursor.getColumnIndex("cardexpire");
		int carddataIndex = cursor.getColumnIndex("carddata");
		
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return Pointbk;
		}
		
		while (cursor.isAfterLast() == false) {
			String cardData = cursor.getString(carddataIndex);
			if (cardData != null) {
				String cardExpire = cursor.getString(cardexpireIndex);
				// The literal text "null" counts as no expiry, so no trailing separator is added
				// for it.
				if (cardExpire != null && !cardExpire.equals("null") && !cardExpire.equals("")) {
					cardExpire = cardExpire + " " ;//separator
				} else {//reset cardExpire
					cardExpire = "";
				}
				
				String cardOnSerer = cursor.getString(cardonserverIndex);
				// For a card not yet on the server, the data is replaced by its name and
				// background between [] markers.
				if (cardOnSerer.equals(Boolean.FALSE.toString()))
				{
					//card not yet on the server: send its name and background
					String name = cursor.getString(nameIndex);
					String back = cursor.getString(backIndex);
					
					cardData = "[]" + name + "[]" + back + "[]"; //separator
				}
				
				String cardnumber = cursor.getString(cardnumberIndex);
				// A null number falls back to the CardNumberYesNo prefix constant, so the record
				// keeps the same number of fields.
				if (cardnumber == null) {
					cardnumber = Constants.CardType.CardNumberYesNo.first2Chars;
				}
				
				Pointbk +=  cursor.getString(idIndex) + " " 
						+ BooleanToInt(cursor.getString(cardholderIndex)) + " " 
						+ BooleanToInt(cardOnSerer)+ " " 
						+ cursor.getString(cardpointIndex) + " " 
						+ cursor.getString(cardpointallIndex) + " " 
						+ cursor.getString(cardsavedIndex) + " " 
						+ cursor.getString(cardsavedallIndex) + " " 
						+ cardnumber + " " 
						+ cardExpire +			
						cardData + "|"; 
			}
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return Pointbk;
	}
	
	/**
	 * Maps exactly "true" to "1" and anything else, including "True", to "0"; the argument must
	 * not be null.
	 */
	private static String BooleanToInt(String string) {
		String boolvalue = "0";
		if(string.equals("true"))
			boolvalue = "1";
		return boolvalue;
	}
	
	/**
	 * Clears the subscribed-shops table without inserting anything, using the static ctx.
	 */
	public static void deleteAlluserShops(){
		MyDb db = MyDb.getInstance(ctx);
		db.cancellaTuttiNegoziIscriti();
	}
}
