/*
 * Loads a shop's detail from a web service on a background task and hands the built ShopDetail to
 * a listener. A loader is made either from a Shop, whose id and GPS go into the request URL with
 * the stored device uuid, or from a ready URL, in which case the shop itself is rebuilt from the
 * response. start() launches LoadShopDetailItemsTask, which fetches JSON, parses promos, contact
 * data and cards, and splits cards into ones the user holds (colored, with contents) and ones not
 * held (grey). The result is stored in mShopDetail, which onPostExecute passes to the listener on
 * the UI thread.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.model.Promo;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.model.ShopCardItem;
import com.telvinia.TelviNia.model.ShopDetail;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance drives one shop detail; its fields are shared with the inner task, which writes
 * mShop, mShopDetail and both card lists from the worker thread.
 */
public class ShopDetailLoader {

	private Activity mCtx;
	private OnShopDetailLoadFinishListener mListener;

	private Shop mShop;
	/**
	 * Result given to the listener; set to null when the JSON cannot be parsed, and left as it was
	 * by a run that stops before parsing.
	 */
	ShopDetail mShopDetail;
	/** For async task */
	private LoadShopDetailItemsTask mLoadShopDetailItemsTask;
	/** For sqlite db */
	private MyDb db;
	String uuid;
	/**
	 * Full request URL read by the task; set by either constructor.
	 */
	private String LINK_ShopDetail;
	/**
	 * Cards the user holds; start() replaces this list and greyCards on every run.
	 */
	ArrayList<ShopCardItem> coloredCards;
	ArrayList<ShopCardItem> greyCards;

	public ShopDetailLoader(Activity ctx, Shop shop, OnShopDetailLoadFinishListener listener) {
		this.mCtx = ctx;
		db = MyDb.getInstance(ctx);
		this.mListener = listener;
		uuid = Utility.LoadUIIDFromDb(mCtx);
		mShop = shop;
		coloredCards = new ArrayList<ShopCardItem>();
		greyCards = new ArrayList<ShopCardItem>();
		String cards = "";
		mShop.getC2card().split(",");
		try {
			cards = URLEncoder.encode(cards, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// The query carries the device uuid, the shop's GPS string, an empty promo value, the
		// URL-encoded card value and the shop id.
		LINK_ShopDetail = Constants.LINK_DettagliNegozio + "uuid=" + uuid + "&gps=" + shop.getC2gps() + "&promo="
				+ "&card=" + cards + "&c2id=" + shop.getC2id();
	}

	/**
	 * Costruttore che riceve direttamente il link del dettaglio da caricare.
	 */
	public ShopDetailLoader(Activity ctx, String link, OnShopDetailLoadFinishListener listener) {

		// mShop stays null here, which makes the task build the shop from the response's first
		// c2company entry; uuid is not read.
		this.mCtx = ctx;
		db = MyDb.getInstance(ctx);
		this.LINK_ShopDetail = link;
		this.mListener = listener;
	}

	/**
	 * Fa partire il task!
	 * 
	 * @param forceRefresh
	 *            -> se vero forza sempre il refresh della card
	 */
	public void start(boolean forceRefresh) {
		// Fresh lists per run, so cards from an earlier run are not carried into the new result.
		coloredCards = new ArrayList<ShopCardItem>();
		greyCards = new ArrayList<ShopCardItem>();

		if (forceRefresh) {
			mLoadShopDetailItemsTask = new LoadShopDetailItemsTask();
			mLoadShopDetailItemsTask.execute();

		} else {
			// Without forceRefresh the task runs only when the NEGOZI table has no rows; otherwise
			// nothing is loaded and the listener is not called.
			if (!ShopDetailsPresentsInDb()) {
				mLoadShopDetailItemsTask = new LoadShopDetailItemsTask();
				mLoadShopDetailItemsTask.execute();
			}
		}

	}

	/**
	 * True when fetchNEGOZI returns at least one row; the cursor is closed before returning.
	 */
	private boolean ShopDetailsPresentsInDb() {
		boolean b = false;

		Cursor c = db.fetchNEGOZI();
		if (c.getCount() != 0) {
			b = true;
		}
		c.close();
		return b;
	}

	/**
	 * Sostituisce ogni URL della nota con un link html "clicca qui".
	 */
	public String formatCardNote(String cardnote) {
		// Splits on single whitespace characters, so runs of spaces leave empty tokens that are
		// kept. Each token java.net.URL accepts becomes a "clicca qui" anchor with a trailing
		// space, and rejoining adds one space after every token, so the result always ends in a
		// space and an address at the end leaves two.
		String str = cardnote;
		String[] parts = str.split("\\s");
		for (int i = 0; i < parts.length; i++) {
			try {
				URL url = new URL(parts[i]);
				parts[i] = "<a href=\"" + url + "\">clicca qui</a> ";
			} catch (MalformedURLException e) {
			}
		}

		cardnote = "";
		for (String string : parts) {
			cardnote += string + " ";
		}
		return cardnote;
	}

	public String format(String s) {
		if (s.length() > 23) {
			s.subSequence(0, 23);
		}
		return s;
	}
	public String extractLink(String cardnote){
		 // Returns the first whitespace-separated token that java.net.URL accepts, or an empty
		 // string when none does; the task uses this to choose between a link item and a plain
		 // text item for a card note.
		 String str=cardnote;
		 String link="";
		 String[] parts=str.split("\\s");
		 for (int i = 0; i < parts.length; i++) {
			 try {
				new URL(parts[i]);
				link=parts[i];
				break;
			} catch (MalformedURLException e) {
			}
			
		 }
		 return link;
   }

	private class LoadShopDetailItemsTask extends AsyncTask<String, String, String> {

		private JSONParser jParser;

		@Override
		protected void onPreExecute() {
			
		}

		 /**
		  * Checked at each stage; while it is false the task returns an empty string before doing
		  * more work.
		  */
		 private volatile boolean running = true;
		@Override
		protected String doInBackground(String... arg0) {

			if(!running){
				return "";
			}
			
			// With no network a dialog is shown and the task ends; onPostExecute still calls the
			// listener with whatever mShopDetail already holds.
			if (!Utility.isInternetOn(mCtx)) {
				Utility.controllaConnessioneDialog(mCtx);
				return null;
			}

			jParser = new JSONParser();
			System.out.println(LINK_ShopDetail);
			JSONObject json = jParser.getJSONFromUrl(LINK_ShopDetail, false);
			try {

				// A null response ends the task the same way, leaving mShopDetail untouched.
				if (json == null) {
					return null;
				}

				if(!running){
					return "";
				}
				
				// Maps the reply to a code: with no "result" the integer "success" is used,
				// otherwise OK gives 1, NO gives 2 and ER gives 3. Any other value leaves 0, so no
				// branch runs and the listener gets the current mShopDetail.
				int success = 0;

				if (json.isNull("result")) {
					success = json.getInt("success");

				} else {
					String res = json.getString("result");
					if (res.equals("OK")) {
						success = 1;
					} else if (res.equals("ER")) {
						success = 3;
					} else if (res.equals("NO")) {
						success = 2;
					}
				}

				if (success == 1) {

					
					if(!running){
						return "";
					}
					
					// Only with the URL constructor: the shop is rebuilt from the first c2company
					// entry.
					if (mShop == null) {
						JSONArray shops = json.getJSONArray("c2company");
						JSONObject c = shops.getJSONObject(0);
						Shop shopp = new Shop();
						shopp.setC2id(c.getString("c2id"));
						shopp.setC2gps(c.getString("c2gps"));
						shopp.setC2typeid(c.getString("c2typeid"));
						shopp.setC2promoid(c.getString("c2promoid"));
						shopp.setC2eternal(c.getString("c2external"));
						shopp.setC2card(c.getString("c2card"));
						shopp.setC2shadow(c.getString("c2shadow"));
						shopp.setC2name(Html.fromHtml(c.getString("c2name")).toString());
						shopp.setC2maxdiscount(c.getString("c2maxdiscount"));
						shopp.setMygps(null);

						/********* Qui find colour ************/
						String[] cardIds = shopp.getC2card().split(",");
						// The shop takes its type color when any of its comma-separated card ids
						// is among the user's card ids, grey otherwise. Example: shop cards "3,7"
						// with "7" among the user's ids leave common = [7], so the type color is
						// used.
						List<String> common = new ArrayList<String>(Arrays.asList(cardIds));
						common.retainAll(Constants.UserCardId);
						if (!common.isEmpty()) { // ci sta qualcosa
							int color = Utility.findShopColor(shopp.getC2typeid());
							shopp.setShopColor(color);
						} else {
							int color = mCtx.getResources().getColor(R.color.gray);
							shopp.setShopColor(color);
						}
						/**************************************/

						mShop = shopp;
					}

					/************
					 * 
					 * Promo
					 ***************/
					/*** PromoList presa direttamente dal json */
					ArrayList<Promo> promoList = new ArrayList<Promo>();
					// A missing or null promo field gives an empty list; a missing key inside any
					// promo throws JSONException, which discards the whole detail.
					if (!json.isNull("promo")) {
						JSONArray promos = json.getJSONArray("promo");
						for (int i = 0; i < promos.length(); i++) {
							JSONObject c = promos.getJSONObject(i);

							String promoID = c.getString("promoID");
							String promotype = c.getString("promotype");
							int promopriority = c.getInt("promopriority");
							String promocardid = c.getString("promocardid");
							Boolean promoshadow = c.getBoolean("promoshadow");
							String promoc2id = c.getString("promoc2id");
							Date promoDate = Utility.stringToDate(c.getString("promodate"), "yyyy-MM-dd");
							int promoday = c.getInt("promoday");
							String promoweekday = c.getString("promoweekday");
							String promoname = c.getString("promoname");
							/*** TODO verificare se puo' uscire "null" STRINGA! */
							String promotxt = Html.fromHtml(c.getString("promotxt")).toString();
							String promolink = c.getString("promoimglink");
							String promoclicklink = c.getString("promocliclink");

							Promo promo = new Promo(promoID, promotype, promopriority, promocardid, promoshadow,
									promoc2id, promoDate, promoday, promoweekday, promoname, promotxt, promolink,
									promoclicklink);

							promoList.add(promo);
						}
					}

					mShop.setPromoList(promoList);

					// Built only after mShop has its promo list.
					mShopDetail = new ShopDetail(mShop);

					/*********
					 * 
					 * c2detail*
					 ******************/
					JSONObject jsonDetail = null;
					// Only the first c2detail entry is read.
					jsonDetail = json.getJSONArray("c2detail").getJSONObject(0);

					// address!
					String c2address = jsonDetail.getString("c2address");
					c2address=format(c2address);
					// Values over 35 characters are cut to their first 32, trimmed and given an
					// ellipsis, so a 40-character address becomes at most 33 characters.
					if (c2address.length() > 35) {
						c2address = c2address.substring(0, 32).trim() + "…";
					}

					String c2city = jsonDetail.getString("c2city");

					c2city=format(c2city);
					if (c2city.length() > 35) {
						c2city = c2city.substring(0, 32).trim() + "…";
					}

					// Address and city go on two lines, each with HTML decoded.
					mShopDetail.setShopAdress(Html.fromHtml(c2address).toString() + '\n' + Html.fromHtml(c2city)
							.toString());

					String c2phone = jsonDetail.getString("c2phone");
					mShopDetail.setC2phone(c2phone);

					String c2web = jsonDetail.getString("c2web");
					mShopDetail.setC2web(c2web);

					String c2email = jsonDetail.getString("c2email");
					mShopDetail.setC2email(c2email);

					String c2fbook = jsonDetail.getString("c2fbook");
					mShopDetail.setC2fbook(c2fbook);

					String c2twitter = jsonDetail.getString("c2twitter");
					mShopDetail.setC2twitter(c2twitter);

					String c2gplus = jsonDetail.getString("c2gplus");
					mShopDetail.setC2gplus(c2gplus);

					String c2client = jsonDetail.getString("c2client");
					mShopDetail.setC2client(c2client);

					// Each card the shop accepts is matched by cardID against the top-level "card"
					// array for its name, description, description link and stamp maximum; with no
					// match these stay null.
					JSONArray cards = jsonDetail.getJSONArray("c2card");
					/**********************************************************************************************************
					 ****************** CARD ***********************************
					 ************************************************************************************************************/
					for (int i = 0; i < cards.length(); i++) {
						
						if(!running){
							return "";
						}						
						
						JSONObject c = cards.getJSONObject(i);
						String cardID = c.getString("cardID");
						String carddiscount = c.getString("carddiscount");
						String cardpoint = c.getString("cardpoint");

						String cardnote = c.getString("cardnote");
						// The server sends the text "null" for a missing note.
						if (cardnote == null || cardnote.equals("null")) {
							cardnote = "";
						}
						String cardweekday = c.getString("cardweekday");

						String cardname = null;
						String cornerText = null;
						String subtitle = null;
						String carddescr = null;
						String carddescrlink = null;

						// Local card data supplies the card number that drives the corner text.
						CardItem Card = Utility.getCardFromDb(mCtx, cardID);

						// Note lines are separated by "<BR>" tags; for stamp cards the first line
						// becomes the subtitle.
						String[] text = cardnote.split("<BR>");

						// trovare la cardID
						JSONArray stampcards = json.getJSONArray("card");
						for (int j = 0; j < stampcards.length(); j++) {

							if (stampcards.getJSONObject(j).getString("cardID").equals(cardID)) {

								/*************
								 * trovo pointMaxStamp
								 **************/
								if (cardpoint.equals("STAMP")) {

									String cardmaxstamp = stampcards.getJSONObject(j).getString("cardmaxstamp");
									String cNumber = Card.getNumber();
									if (cNumber == null || cNumber.equals("")) {
										cNumber = Constants.CardType.CardNumberYesNo.first2Chars;
									}
									// The first two characters of the card number give its type;
									// for a stamp collection card the rest is the stamp count, so
									// that prefix followed by "4" with a maximum of "10" shows
									// "4/10". Other types, and cards with no number (given the
									// yes/no prefix), show "0/10".
									String CardType = cNumber.substring(0, 2);
									if (CardType.equals(Constants.CardType.RaccoltaBollini.first2Chars)) {
										cornerText = cNumber.substring(2) + "/" + cardmaxstamp;
									} else {
										cornerText = "0" + "/" + cardmaxstamp;
									}

									subtitle = Html.fromHtml(text[0]).toString();

									/***
									 * cardnote è formattato in Html: faccio lo split con "<BR>"
									 * e tengo le righe dalla seconda in poi
									 **/
									if (text.length > 1) {
										cardnote = "";
										// Each later line is HTML-decoded, has its addresses
										// turned into anchors, and is joined with "<BR>", so the
										// rebuilt note ends with "<BR>".
										for (int k = 1; k < text.length; k++) {
											/** vedo se trovo un link **/
											cardnote += formatCardNote(Html.fromHtml(text[k]).toString()) + "<BR>";
										}
									} else {
										cardnote = "";
									}

								} else {
									// Discount truncated toward zero: "12.5" shows "12%".
									cornerText = Float.valueOf(carddiscount).intValue() + "%";
									String cNumber = Card.getNumber();
									if (cNumber == null || cNumber.equals("")) {
										cNumber = Constants.CardType.CardNumberYesNo.first2Chars;
									}
									String CardType = cNumber.substring(0, 2);
									// Cashback cards show only the percentage; others show "Max -"
									// plus the discount and, when the server sends one, the point
									// label.
									if (CardType.equals(Constants.CardType.CASHBACK.first2Chars)
											|| CardType.equals(Constants.CardType.CASHBACK1.first2Chars)) {

										subtitle = "Cashback " + carddiscount + '%';

									} else {
										subtitle = "Max -" + carddiscount + '%' + "  ";
										if (!cardpoint.equals("null")) {
											subtitle += cardpoint;
										}
									}
								}

								cardname = Html.fromHtml(stampcards.getJSONObject(j).getString("cardname")).toString();
								carddescr = stampcards.getJSONObject(j).getString("carddescr");

								if (carddescr == null || carddescr.equals("null")) {
									carddescr = "";
								}
								// Description arrives as HTML and is stored as plain text.
								carddescr = Html.fromHtml(carddescr).toString();

								/************* INSERISCO LA CARDDESCRLINK ***********************/
								carddescrlink = stampcards.getJSONObject(j).getString("carddescrlink");

							}// fine del primo if
						} // fine del for

						// Grey default, kept for cards the user does not hold.
						String cardbackground = "#999999";

						/*** Tutte aggiunte ma colorate solo quelle di cui sono in possesso ***/
						if (Constants.UserCardId.isEmpty()) {
							// The user's card ids are loaded from local storage on first need,
							// since the membership test below relies on them.
							Utility.fillUserCardId(mCtx);
						}
						if (Constants.UserCardId.contains(cardID)) {

							// Held cards get the user's own color and show the reformatted note
							// instead of the description.
							cardbackground = Utility.getUserCardColor(mCtx, cardID);
							/******************* Find Link *********************/
							String link = extractLink(cardnote);
							ShopCardItem tmpCard = new ShopCardItem(cardID, cardname, subtitle, cornerText,
									mShop.getC2card(), cardbackground, cardnote, cardweekday);
							tmpCard.setInDb(true);

							/********************ThumbCard**********************/
							if (cardpoint.contains("CBACK")) {
								// Cashback point labels are copied onto the local card before its
								// contents are built.
								Card.setPoint(cardpoint);
							}

							ArrayList<CardContentItem> contents = Utility.getContentItem(Card, mCtx);
							if (contents == null) {
								contents = new ArrayList<CardContentItem>();
							}
							// rimuove il primo contenuto testuale non di sistema
							int j1 = 0;
							// Only the first text item not from the system is removed; the note
							// item, if any, is then inserted at index 0 so it shows first.
							for (j1 = 0; j1 < contents.size(); j1++) {
								if (contents.get(j1).HAS_TEXT && !contents.get(j1).getFROM_SYSTEM()) {
									contents.remove(j1);
									break;
								}
							}
							
							CardContentItem cci = null;
							if (!(cardnote == null || cardnote.equals("null"))) {
								/************ Create Cci ************/
								if (link.equals("")) {
									
									// A blank note without an address adds no item; a note with
									// one becomes a link item below.
									if(!cardnote.trim().equals("")){
									cci = new CardContentItem(cardnote,//
											true, false, false, false);
									}
								} else {
									cci = new CardContentItem(cardnote, link);
								}

								
								if(cci!=null)
								contents.add(0, cci);
								
							}

							tmpCard.setContents(contents);
							coloredCards.add(tmpCard);
						} else {
							// Cards not held show the server description and its link instead of
							// the note; the description is HTML-decoded once more here.
							carddescr = Html.fromHtml(carddescr).toString();
							ShopCardItem tmpCard = new ShopCardItem(cardID, cardname, subtitle, cornerText,
									mShop.getC2card(), cardbackground, carddescr, cardweekday);
							tmpCard.setCarddescrlink(carddescrlink);
							tmpCard.setInDb(false);

							greyCards.add(tmpCard);
						}
					}

				

					/************************************************************************************************************
					 * Aggiungo le carte in ordine: prima quelle colorate, poi quelle grigie
					 ************************************************************************************************************/
					
					mShopDetail.addAllCards(coloredCards);
					

					mShopDetail.addAllCards(greyCards);

				} else if (success == 3) {
					// Navigation runs on the UI thread because doInBackground runs on a worker
					// thread; ER sends the user to registration.
					mCtx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.redirect2Register(mCtx);
						}

					});
				} else if (success == 2) {
					// NO closes the calling activity; the listener is still called afterwards.
					mCtx.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mCtx.finish();
						}

					});

				}

			} catch (JSONException e) {
				// Any JSON error drops the whole result, so the listener receives null.
				Log.d("ShopDetailLOADER", e.getMessage());
				mShopDetail = null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Checks the task held in the outer field; after a cancel the listener is not called.
			if (mLoadShopDetailItemsTask.isCancelled()) {
				return;
			}
			if (mListener != null) {
				// Runs on the UI thread; the argument may be null or left from an earlier run.
				mListener.OnShopDetailLoadFinish(mShopDetail);
			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Callback for the loaded detail; it receives null after a JSON error.
	 */
	public interface OnShopDetailLoadFinishListener {

		public void OnShopDetailLoadFinish(ShopDetail shopDetail);
	}

}
