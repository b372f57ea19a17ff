/*
 * Loads the details of one card by id from a server URL built in the constructor from the stored
 * uuid. The work runs in an AsyncTask behind a progress dialog. The JSON reply is mapped to a
 * success code: 1 builds CardItems and starts caching their images, 2 broadcasts a purchase link,
 * and 3 sends the user to registration. When the task finishes it closes the dialog and passes the
 * last parsed card to the listener, unless the task was cancelled or the listener was cleared.
 * Each finished image, fresh or cached, is announced by a broadcast carrying the image id and
 * maxstamp.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.utils.idm.ImageCacheListener;
import com.telvinia.TelviNia.utils.idm.ImageInfo;
import com.telvinia.TelviNia.utils.idm.RemoteImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardDetailLoader {
	private OnCardDetailLoadFinishListener mListener;
	private Activity mCtx;
	private LoadCardDetailItemsTask mLoadCardDetailItemsTask;
	/**
	 * Holds the last card parsed and stays null when the reply holds no card, in which case the
	 * listener is not called.
	 */
	CardItem mCard;
	public static final String CARDBUYLINK = "cardbuylink";

	String uuid;
	private int mId;

	private String LINK_CardDetail;

	public interface OnCardDetailLoadFinishListener {
		void OnCardDetailLoadFinish(CardItem result);
	}

	public CardDetailLoader(Activity ctx, int id,
			OnCardDetailLoadFinishListener listener) {
		mCtx = ctx;
		mListener = listener;

		uuid = Utility.LoadUIIDFromDb(mCtx);
		mId = id;

		// For example uuid "abc" and id 7 give the link base followed by "uuid=abc&card=7".
		LINK_CardDetail = Constants.LINK_DettagliCarta + "uuid=" + uuid
				+ "&card=" + mId;
	}

	public void start(boolean forceRefresh) {
		// load the card details from the server.
		mLoadCardDetailItemsTask = new LoadCardDetailItemsTask();
		mLoadCardDetailItemsTask.execute();

	}

	private class LoadCardDetailItemsTask extends
			AsyncTask<String, String, String> {

		private ProgressDialog progDialog;

		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(mCtx);
			progDialog.setCancelable(false);
			progDialog.setMessage(mCtx.getString(R.string.loading_data));
			progDialog.setCanceledOnTouchOutside(false);
			progDialog.setIndeterminateDrawable(mCtx.getResources()
					.getDrawable(R.drawable.progress));
			// Runs only when the dialog is cancelled; clearing mListener and cancelling the task
			// each stop the final callback.
			progDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mListener = null;
							LoadCardDetailItemsTask.this.cancel(true);
						}
					});

			progDialog.show();
		}

		protected String doInBackground(String... params) {

			// With no connection this shows the connection dialog and makes no request, so the
			// result is null and mCard is unchanged.
			if (!Utility.isInternetOn(mCtx))
				Utility.controllaConnessioneDialog(mCtx);
			else {

				// creo la richiesta al server
				JSONParser jParser = new JSONParser();

				// getting JSON string from URL

				System.out.println(LINK_CardDetail);
				JSONObject json = jParser.getJSONFromUrl(LINK_CardDetail,
						false);

				try {

					int success = 0;

					if (json != null) {

						// When "result" is missing or null, the numeric "success" field is used as
						// the code directly; otherwise OK gives 1, FRM gives 2 and any other text,
						// such as "KO", gives 3.
						if (json.isNull("result"))
							// older responses carry a numeric success flag
							success = json.getInt("success");
						else {
							String res = json.getString("result");
							if (res.equals("OK"))
								success = 1;
							else if (res.equals("FRM"))
								success = 2;
							else
								success = 3;

						}

						if (success == 1) {

							JSONArray cards = null;

							// A missing or null card array skips the loop, so mCard keeps whatever
							// it held before.
							if (json.has("card")
									&& !json.isNull("card")) {
								cards = json.getJSONArray("card");
							}

							for (int i = 0; cards != null && i < cards.length(); i++) {

								JSONObject c = cards.getJSONObject(i);

								// Storing each json item in variable
								String cardId = c.getString("cardID");

								// Turns HTML markup and entities in the name into plain text.
								String cardname = Html.fromHtml(c
										.getString("cardname")).toString();

								String cardc1name = c
										.getString("cardc1name");

								String cardc1note = c
										.getString("cardc1note");

								String cardmaxstamp = c
										.getString("cardmaxstamp");

								String cardexpire = c
										.getString("cardexpire");

								String carddescr = c
										.getString("carddescr");

								String carddescrlink = c
										.getString("carddescrlink");

								String cardlogolink = c
										.getString("cardlogolink");

								String cardlogohilink = c
										.getString("cardlogohilink");

								String cardbackground = c
										.getString("cardbackground");

								String cardlock = c
										.getString("cardlock");

								// Each entry replaces mCard, so only the last one reaches the
								// listener, while images are asked for every entry.
								mCard = new CardItem();
								mCard.setId(cardId);
								mCard.setTitle(cardname);
								mCard.setBack(cardbackground);
								mCard.setExpire(cardexpire);
								mCard.setC1name(cardc1name);
								mCard.setc1note(cardc1note);
								mCard.setdescr(carddescr);
								mCard.setdescrlink(carddescrlink);
								mCard.setlogohilink(cardlogohilink);

								mCard.setlogolink(cardlogolink);

								mCard.setmaxstamp(cardmaxstamp);

								mCard.setCardlock(cardlock);

								DownloadTempImages(mCard);

							}

						} else if (success == 2) {
							// A missing or null link sends nothing.
							if (json.has(CARDBUYLINK)
									&& !json.isNull(CARDBUYLINK)) {
								String cardbuylink = json.getString(CARDBUYLINK);
								Intent intent = new Intent();
								intent.putExtra(CARDBUYLINK, cardbuylink);
								intent.setAction("new.card.added.by.link");
								mCtx.sendBroadcast(intent);

							}
						} else if (success == 3) {

							// doInBackground runs on a worker thread, so the redirect is posted to
							// the UI thread.
							mCtx.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Utility.redirect2Register(mCtx);

								}
							});

						}

					}
				} catch (JSONException e) {
					// Any missing field or wrong type ends parsing here; cards already built stay
					// in mCard.
					Log.d("CardDetailLOADER", e.getMessage());
				}

			}
			return null;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {

			progDialog.setCancelable(false);
			if (progDialog.isShowing())
				progDialog.dismiss();

			// Checks the task stored in the field, which is the one started last.
			if (!mLoadCardDetailItemsTask.isCancelled()) {

				if (mListener != null && mCard != null)
					mListener.OnCardDetailLoadFinish(mCard);

			}

		}

	}

	/**
	 * Caches the high-res logo at the pager width with height width / IMG_Factor, cast to int.
	 * When maxstamp is not "0" it also caches the small logo as a square one fifth of the pager
	 * width, for example 1000 gives 200 by 200, under id cardId + "_back".
	 */
	protected void DownloadTempImages(CardItem cardItem) {

		RemoteImageCache idm = RemoteImageCache.getCacheIdm(mCtx);

		String cardmaxstamp = cardItem.getmaxstamp();
		String cardId = cardItem.getId();

		String logolink = cardItem.getlogohilink();
		// Skips both a null reference and the text "null".
		if (logolink != null)
			if (!logolink.equals("null")) {

				ImageInfo imageInfo = new ImageInfo();

				imageInfo.width = Utility.getCardViewPagerWidth(mCtx);
				imageInfo.id = cardId;

				imageInfo.height = (int) (imageInfo.width / CardItem.IMG_Factor);
				imageInfo.imageUrl = logolink;
				imageInfo.format = Bitmap.CompressFormat.PNG;
				imageInfo.quality = 100;
				imageInfo.sample = true;
				downloadTmpImg(imageInfo, cardmaxstamp, idm);

			}

		if (!cardmaxstamp.equals("0")) {

			logolink = cardItem.getlogolink();
			ImageInfo imageInfo = new ImageInfo();

			imageInfo.width = Utility.getCardViewPagerWidth(mCtx) / 5;
			imageInfo.height = imageInfo.width;
			imageInfo.id = cardId + "_back";
			imageInfo.imageUrl = logolink;
			imageInfo.format = Bitmap.CompressFormat.PNG;
			imageInfo.quality = 100;
			imageInfo.sample = true;

			downloadTmpImg(imageInfo, cardmaxstamp, idm);

		}

	}

	/**
	 * Both the async listener and the direct cache hit send the same broadcast, with the image id
	 * under "c2card" and the maxstamp.
	 */
	private void downloadTmpImg(ImageInfo imageInfo, final String cardmaxstamp,
			RemoteImageCache idm) {
		imageInfo.listener = new ImageCacheListener() {
			public void onFailure(Throwable error, ImageInfo imageInfo) {
				super.onFailure(error, imageInfo);
				Log.d("downloadTmpImg", error.getMessage());
			}

			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
				Intent intent = new Intent();
				intent.putExtra("c2card", imageInfo.id);
				intent.putExtra("cardmaxstamp", cardmaxstamp);
				intent.setAction(Constants.idmBroadCastFilter);
				mCtx.sendBroadcast(intent);
			}
		};

		Bitmap temp = idm.getImage(imageInfo);
		// A non-null bitmap from the cache is announced at once.
		if (temp != null) {
			// notify card image complete download
			Intent intent = new Intent();
			intent.putExtra("c2card", imageInfo.id);
			intent.putExtra("cardmaxstamp", cardmaxstamp);
			intent.setAction(Constants.idmBroadCastFilter);
			mCtx.sendBroadcast(intent);

		}

	}

}
