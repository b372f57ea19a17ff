/*
 * Static helpers shared by the app's screens, grouped by the section markers: device identity and
 * screen sizes, server sync and registration, dialogs and toasts, shop categories and distances,
 * card pages and codes, card files under the Cards folder, and bitmap tools. Most of them read or
 * write the MyDb singleton through cursors that each method closes before returning. The sync path
 * runs buildSincroLink, then performSyncro, which on an OK reply calls syncSuccessOperation to
 * store the server data and refresh Constants.UserCardId. getContentItem builds a card's pages
 * from its number prefix, drawing codes with getBitmapCodeFromCardId and loading the photos and
 * descriptions that the Save methods wrote.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvinia.TelviNia.App;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.LINKDispatcher;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.utils.idm.ImageInfo;
import com.telvinia.TelviNia.utils.idm.RemoteImageCache;

import com.google.zxing.WriterException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Utility {

	/** celle di una pagina della carta a bollini */
	private static final int BOLLINI_PAGINA = 10;
	/**
	 * Average speeds in km/h for turning a distance into minutes: 1 km takes 12 minutes on foot
	 * and 4 minutes by bike.
	 */
	private static final double KM_ORA_PIEDI = 5;
	private static final double KM_ORA_BICI = 15;

	/* ---------------------------------------------------------------- dispositivo, rete, posizione */

	/**
	 * uuid del dispositivo, creato da SplashActivity al primo avvio e tenuto nella tabella REGISTRAZIONE
	 */
	public static String LoadUIIDFromDb(Context ctx) {
		// Stays the empty string when REGISTRAZIONE has no row, which is how SplashActivity tells
		// that this is the first start.
		String uuid = "";
		Cursor c = MyDb.getInstance(ctx).fetchREGISTRAZIONE();
		// Only the first row is read, and the uuid sits in the column named centro.
		if (c.moveToFirst())
			uuid = c.getString(c.getColumnIndex("centro"));
		c.close();
		return uuid;
	}

	public static boolean isInternetOn(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Ultima posizione nota; con salva=true la registra per loadLocationFromDb
	 */
	public static Location setupGPS(Context ctx, boolean salva) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The GPS fix is tried first and the network provider is the fallback; the result is null
		// when neither has a last known location.
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null)
			loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null && salva) {
			MyDb db = MyDb.getInstance(ctx);
			// Clearing before inserting keeps a single saved position, so loadLocationFromDb's
			// first row is always the latest one.
			db.deleteallPOS_UTENTE();
			db.insertPOS_UTENTE(Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()));
		}
		return loc;
	}

	/**
	 * @return {lat, lng} dell'ultima posizione salvata, null se nessuna
	 */
	public static String[] loadLocationFromDb(Context ctx) {
		// With no saved row the returned array still exists, but both of its entries are null.
		String[] loc = new String[2];
		Cursor c = MyDb.getInstance(ctx).fetchPOS_UTENTE();
		if (c.moveToFirst()) {
			loc[0] = c.getString(c.getColumnIndex("lan"));
			loc[1] = c.getString(c.getColumnIndex("lon"));
		}
		c.close();
		return loc;
	}

	private static DisplayMetrics metrics(Context ctx) {
		return ctx.getResources().getDisplayMetrics();
	}

	/** "larghezzaxaltezza" dello schermo */
	public static String getDisplaySize(Activity activity) {
		DisplayMetrics m = metrics(activity);
		return m.widthPixels + "x" + m.heightPixels;
	}

	/** lato del codice a tutto schermo */
	public static int getBiggerCodeDimmension(Context ctx) {
		DisplayMetrics m = metrics(ctx);
		// Ninety percent of the shorter screen side, e.g. a 1080x1920 screen gives 972 px.
		return Math.min(m.widthPixels, m.heightPixels) * 9 / 10;
	}

	/** lato del codice nella pagina della carta */
	public static int getCodeDimmension(Context ctx) {
		// The card width divided by 2.11, minus 10 dp. E.g. 1080 px wide at densityDpi 480: 20 dp
		// is 60 px, so the card is 1020; 1020/2.11 truncates to 483, and 483 minus 30 gives 453.
		return (int) (getCardWidth(ctx) / 2.11) - (int) convertDpToPixel(10, ctx);
	}

	/** larghezza di una carta nella lista */
	public static int getCardWidth(Context ctx) {
		return metrics(ctx).widthPixels - (int) convertDpToPixel(20, ctx);
	}

	/** larghezza di una pagina del contenuto della carta */
	public static int getCardViewPagerWidth(Context ctx) {
		return getCardWidth(ctx) - (int) convertDpToPixel(20, ctx);
	}

	/** larghezza delle immagini della carta nella schermata di modifica */
	public static int getCardeditWidth(Context ctx) {
		return metrics(ctx).widthPixels - (int) convertDpToPixel(40, ctx);
	}

	public static float convertDpToPixel(float dp, Context ctx) {
		// dp is scaled by densityDpi over the 160 dpi baseline, so 10 dp at 480 dpi is 30 px.
		return dp * metrics(ctx).densityDpi / 160f;
	}

	/* ---------------------------------------------------------------- sincronizzazione e registrazione */

	public static String buildSincroLink(Context ctx) {
		// The query sends the uuid plus the four local version and backup values. Those four are
		// URL-encoded as UTF-8, while the uuid is appended as stored.
		try {
			return Constants.LINK_SyncroComplete + "uuid=" + LoadUIIDFromDb(ctx)
					+ "&usercardver=" + URLEncoder.encode(Sincronizzazione.getUsercardverFromDb(ctx), "UTF-8")
					+ "&userbackupver=" + URLEncoder.encode(Sincronizzazione.getUserbackupverFromDb(ctx), "UTF-8")
					+ "&cardbk=" + URLEncoder.encode(Sincronizzazione.getCardbkFromDb(ctx), "UTF-8")
					+ "&pointbk=" + URLEncoder.encode(Sincronizzazione.getPointbkFromDb(ctx), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Sincronizza il database con il server
	 * @return Sincronizzazione.ESITO_SUCCESS, ESITO_WEB_LOGIN, ESITO_REDIRECT o ESITO_NO_INTERNET
	 */
	public static String performSyncro(Activity activity, String link) {
		// A null JSON means the request or the parse failed, and it is reported as no internet.
		JSONObject json = new JSONParser().getJSONFromUrl(link, false);
		if (json == null)
			return Sincronizzazione.ESITO_NO_INTERNET;
		try {
			// The checks run in this order: a web_login key wins over an error key, and only then
			// is result compared with OK. Any other result gives ESITO_REDIRECT, which
			// manageResult answers with redirect2Register.
			if (!json.isNull("web_login"))
				return Sincronizzazione.ESITO_WEB_LOGIN;
			if (!json.isNull("error"))
				return Sincronizzazione.ESITO_NO_INTERNET;
			if (!json.getString("result").equals("OK"))
				return Sincronizzazione.ESITO_REDIRECT;
			syncSuccessOperation(json, activity);
			return Sincronizzazione.ESITO_SUCCESS;
		} catch (JSONException e) {
			// A reply without a result key also lands here, as does a JSONException thrown while
			// syncSuccessOperation stores the data.
			return Sincronizzazione.ESITO_NO_INTERNET;
		}
	}

	/**
	 * Scrive nel database i dati che il server manda con ogni risposta OK
	 */
	public static void syncSuccessOperation(JSONObject json, Activity activity) throws JSONException {
		// The Sincronizzazione update methods below take no context, so the activity is handed
		// over through this static field before they run.
		Sincronizzazione.ctx = activity;
		// Each section of the reply is optional, and only the arrays that are present are applied.
		if (json.has("user"))
			Sincronizzazione.updateOrInsertUser(json.getJSONArray("user"));
		if (json.has("card"))
			Sincronizzazione.updateCards(json.getJSONArray("card"));
		if (json.has("usercard"))
			Sincronizzazione.updateUsercards(json.getJSONArray("usercard"));
		if (json.has("negozi"))
			Sincronizzazione.updateUserShops(json.getJSONArray("negozi"));
		// This runs last, so Constants.UserCardId matches the cards just written.
		fillUserCardId(activity);
	}

	public static boolean isCardOwned(Context ctx, String cardId) {
		Cursor c = MyDb.getInstance(ctx).fetchCard(cardId);
		// A card counts as owned only when a row exists and its cardholder column holds the text
		// true.
		boolean owned = c.moveToFirst() && "true".equals(c.getString(c.getColumnIndex("cardholder")));
		c.close();
		return owned;
	}

	private static String piuUno(String ver) {
		// Increments a numeric version string, e.g. 7 gives 8. Unparsable text, null included,
		// restarts at 1.
		try {
			return String.valueOf(Integer.parseInt(ver) + 1);
		} catch (NumberFormatException e) {
			return "1";
		}
	}

	/** le carte e il backup dell'utente sono cambiati */
	public static void updateUcardVerUbckVer(Context ctx) {
		MyDb.getInstance(ctx).updateUcardVerUbckVer(piuUno(Sincronizzazione.getUsercardverFromDb(ctx)),
				piuUno(Sincronizzazione.getUserbackupverFromDb(ctx)));
	}

	/** il backup dell'utente e' cambiato */
	public static void updateUbckVer(Context ctx) {
		MyDb.getInstance(ctx).updateUbckVer(piuUno(Sincronizzazione.getUserbackupverFromDb(ctx)));
	}

	/**
	 * Il server non conosce il dispositivo: SplashActivity lo registra di nuovo
	 */
	public static void redirect2Register(Activity activity) {
		Intent i = new Intent(activity, SplashActivity.class);
		// The REGISTRA extra makes SplashActivity run a sync even though a uuid already exists.
		i.putExtra(SplashActivity.REGISTRA, true);
		activity.startActivity(i);
	}

	/**
	 * @return "success", "mail" (indirizzo rifiutato), "limit" (utente sconosciuto) o "no_internet"
	 */
	public static String performAdvRegistration(Activity activity, String link) {
		JSONObject json = new JSONParser().getJSONFromUrl(link, false);
		if (json == null)
			return Sincronizzazione.ESITO_NO_INTERNET;
		// optString yields an empty string when result is absent, and that case falls through to
		// mail like any value other than OK or ER.
		String res = json.optString("result");
		if (res.equals("OK"))
			return Sincronizzazione.ESITO_SUCCESS;
		if (res.equals("ER"))
			return Sincronizzazione.ESITO_REDIRECT;
		return "mail";
	}

	/**
	 * Gestisce l'esito della registrazione; false se l'indirizzo mail e' stato rifiutato
	 */
	public static boolean manageResult(Activity activity, String result) {
		// Mail returns false without a dialog. Success and any unknown value return true, also
		// without a dialog.
		if (result.equals("mail"))
			return false;
		if (result.equals(Sincronizzazione.ESITO_REDIRECT))
			redirect2Register(activity);
		else if (result.equals(Sincronizzazione.ESITO_NO_INTERNET))
			controllaConnessioneDialog(activity);
		return true;
	}

	/* ---------------------------------------------------------------- dialoghi e messaggi */

	/** la rete Wi-Fi chiede l'accesso: la sua pagina di login compare aprendo il sito dell'app */
	public static void webLoginDialog(Activity activity) {
		Alert a = new Alert(activity, "Accedi a Internet via Web Login", "http://www.deal-links.example/");
		a.showWebDialog();
	}

	/** puo' essere chiamato da un thread in background */
	public static void controllaConnessioneDialog(final Activity activity) {
		// The dialog is created inside runOnUiThread, so a caller on a worker thread never touches
		// views itself.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Alert(activity, "Nessuna Connessione Internet", "Controlla la tua connessione e riprova.", "OK").show();
			}
		});
	}

	/**
	 * Shared by FullBol and CantAddBol: its single OK button closes the activity that showed the
	 * dialog.
	 */
	private static void alertChiudi(final Activity activity, String message) {
		new Alert(activity, "Attenzione", message, new Alert.BListener() {
			@Override
			public String getB() {
				return "OK";
			}

			@Override
			public void bClicked() {
				activity.finish();
			}
		}).show();
	}

	public static void FullBol(Activity activity) {
		alertChiudi(activity, "La tua carta e' gia' piena di bollini: chiedi alla cassa di riscattarla.");
	}

	public static void CantAddBol(Activity activity) {
		alertChiudi(activity, "Questo codice e' gia' stato usato: non puoi aggiungere questi bollini.");
	}

	public static void CantAddCard(Activity activity) {
		new Alert(activity, "Attenzione", "Hai gia' aggiunto questa carta al tuo portafoglio.", "OK").show();
	}

	/** modulo di acquisto della carta */
	public static void AddBolliniDialog(Context ctx, String link, Activity activity) {
		Alert a = new Alert(ctx, "Acquista la carta", link);
		a.setActivity(activity);
		a.showWebDialog();
	}

	/** modulo di acquisto della carta da aggiungere */
	public static void AddCardDialog(Context ctx, String link, Activity activity) {
		Alert a = new Alert(ctx, "Aggiungi la carta", link);
		a.setActivity(activity);
		a.showWebDialog();
	}

	public static void showRedToastMessage(Context ctx, String msg) {
		toast(ctx, msg, Toast.LENGTH_SHORT);
	}

	public static void showLongRedToastMessage(Context ctx, String msg) {
		toast(ctx, msg, Toast.LENGTH_LONG);
	}

	private static void toast(Context ctx, String msg, int duration) {
		// Uses the custom R.layout.toast view, centred vertically; the two public variants differ
		// only in duration.
		View layout = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
		((TextView) layout.findViewById(R.id.text)).setText(msg);
		Toast t = new Toast(ctx);
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.setDuration(duration);
		t.setView(layout);
		t.show();
	}

	/**
	 * Dopo ogni cambiamento dei dati riprogramma i promemoria dell'app
	 */
	public static void showNotification() {
		// Without a current activity nothing is scheduled, because Alerts.register needs an
		// activity to reach the alarm service.
		Activity current = App.getCurrentActivity();
		if (current != null)
			Alerts.register(current);
	}

	public static void SendSearchStatistics(Context ctx, String query) {
		try {
			// The query is URL-encoded and appended after Search_. The request is fired through
			// AsyncHttpRequest, and no result is read here.
			new AsyncHttpRequest().execute(Constants.LINK_UsoApp + "so=android&event=Search_" + URLEncoder.encode(query, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Risultato della scansione: un link TelviNia va a LINKDispatcher, un altro codice a CardEditActivity
	 */
	public static void analyseQRCode(String contents, String format, Activity activity) {
		Intent cardEdit = new Intent(activity, CardEditActivity.class);
		cardEdit.putExtra("bar_code", contents);
		cardEdit.putExtra("format", format);
		cardEdit.putExtra("new", true);
		// Non-QR formats go straight to CardEditActivity. QR contents holding the app's action
		// link go to LINKDispatcher. Other QR text is accepted only if isBarCodeValid passes, so
		// text containing a space gets the invalid-code alert.
		if (!format.equals(Constants.CardType.QRCODE.format)) {
			activity.startActivity(cardEdit);
		} else if (contents.contains("http://www.deal-links.example/act?")) {
			Intent i = new Intent(activity, LINKDispatcher.class);
			i.setData(Uri.parse(contents));
			activity.startActivity(i);
		} else if (!isBarCodeValid(contents)) {
			new Alert(activity, "Attenzione", "Non ci sembra un codice valido.", "OK").show();
		} else {
			activity.startActivity(cardEdit);
		}
	}

	/* ---------------------------------------------------------------- negozi */

	private static Constants.CategoriaNegozi categoria(String c2typeid) {
		// Integer.valueOf throws NumberFormatException on a non-numeric category id.
		return Constants.CategoriaNegozi.getCategory(Integer.valueOf(c2typeid));
	}

	public static int findShopColor(String c2typeid) {
		return Color.parseColor(categoria(c2typeid).color);
	}

	/** nome della drawable della categoria */
	public static String findShopIcon(String c2typeid) {
		return "neg_" + c2typeid;
	}

	/** nome della drawable grigia della categoria (neg_0 non ha la versione grigia) */
	public static String findShopGreyIcon(String c2typeid) {
		// Category 0 reuses its normal icon: 0 gives neg_0, while 3 gives neg_3_g.
		return c2typeid.equals("0") ? "neg_0" : "neg_" + c2typeid + "_g";
	}

	public static String ShopCat2String(String c2typeid) {
		return categoria(c2typeid).cat;
	}

	/** distanza in km tra due posizioni "lat,lng" */
	private static double km(String gpsA, String gpsB) {
		// Each argument is lat,lng as decimal text. Location.distanceBetween writes metres into
		// res[0], which is converted to km here.
		String[] a = gpsA.split(",");
		String[] b = gpsB.split(",");
		float[] res = new float[1];
		Location.distanceBetween(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
				Double.parseDouble(b[0]), Double.parseDouble(b[1]), res);
		return res[0] / 1000.0;
	}

	/** minuti a piedi */
	public static int Dist2Minutes(String gpsA, String gpsB) {
		// Walking minutes, e.g. 2.5 km / 5 km/h × 60 gives 30. The bike variant gives 10, and
		// Dist2Km rounds 2.5 up to 3.
		return (int) Math.round(km(gpsA, gpsB) / KM_ORA_PIEDI * 60);
	}

	/** minuti in bicicletta */
	public static int Dist2BikeMinutes(String gpsA, String gpsB) {
		return (int) Math.round(km(gpsA, gpsB) / KM_ORA_BICI * 60);
	}

	public static int Dist2Km(String gpsA, String gpsB) {
		return (int) Math.round(km(gpsA, gpsB));
	}

	public static ArrayList<Shop> getNegoziIscritti(Context ctx) {
		ArrayList<Shop> shops = new ArrayList<Shop>();
		// Only c2id and c2name are filled; every other Shop field keeps its default.
		Cursor c = MyDb.getInstance(ctx).fetchNegoziIscriti();
		while (c.moveToNext()) {
			Shop s = new Shop();
			s.setC2id(c.getString(c.getColumnIndex("c2id")));
			s.setC2name(c.getString(c.getColumnIndex("c2name")));
			shops.add(s);
		}
		c.close();
		return shops;
	}

	/* ---------------------------------------------------------------- carte */

	/** riempie Constants.UserCardId con le carte possedute */
	public static void fillUserCardId(Context ctx) {
		ArrayList<String> ids = new ArrayList<String>();
		// The id list is built outside the lock, so the database read doesn't hold it. The clear
		// and refill happen under the list's monitor, so readers that synchronise on the same list
		// never see it half filled.
		for (CardItem card : getUserCardsList(ctx))
			ids.add(card.getId());
		synchronized (Constants.UserCardId) {
			Constants.UserCardId.clear();
			Constants.UserCardId.addAll(ids);
		}
	}

	/** le carte possedute: id, nome e colore (senza #) */
	public static CardItem[] getUserCardsList(Context ctx) {
		ArrayList<CardItem> cards = new ArrayList<CardItem>();
		// Same owned-cards query that dropboxSync uses. Only the id, name and background colour
		// are filled; the other constructor arguments are null.
		Cursor c = MyDb.getInstance(ctx).fetchCardbk("true");
		while (c.moveToNext()) {
			cards.add(new CardItem(c.getString(c.getColumnIndex("cardID")), c.getString(c.getColumnIndex("cardname")),
					null, null, c.getString(c.getColumnIndex("cardbackground")), null));
		}
		c.close();
		return cards.toArray(new CardItem[cards.size()]);
	}

	/**
	 * La carta salvata nel database; per una carta non salvata un CardItem con il solo id
	 */
	public static CardItem getCardFromDb(Context ctx, String id) {
		// The id is set before the lookup, so an unknown id still yields a card carrying that id
		// with every other field unset.
		CardItem card = new CardItem();
		card.setId(id);
		Cursor c = MyDb.getInstance(ctx).fetchCard(id);
		if (c.moveToFirst()) {
			// cardname feeds both the title and the name.
			card.setTitle(campo(c, "cardname"));
			card.setname(campo(c, "cardname"));
			card.setNumber(campo(c, "cardnumber"));
			card.setmaxstamp(campo(c, "cardmaxstamp"));
			card.setExpire(campo(c, "cardexpire"));
			card.setBack(campo(c, "cardbackground"));
			card.setPoint(campo(c, "cardpoint"));
			card.setPointAll(campo(c, "cardpointall"));
			card.setSaved(campo(c, "cardsaved"));
			card.setSavedAll(campo(c, "cardsavedall"));
			card.setData(campo(c, "carddata"));
			card.setC1name(campo(c, "cardc1name"));
			card.setc1note(campo(c, "cardc1note"));
			card.setdescr(campo(c, "carddescr"));
			card.setdescrlink(campo(c, "carddescrlink"));
			card.setlogolink(campo(c, "cardlogolink"));
			card.setlogohilink(campo(c, "cardlogohilink"));
			card.setCardlock(campo(c, "cardlock"));
		}
		c.close();
		return card;
	}

	private static String campo(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	/** "#RRGGBB" della carta posseduta */
	public static String getUserCardColor(Context ctx, String cardId) {
		// Stored colours have no leading #, so it is added here for Color.parseColor.
		return "#" + getCardFromDb(ctx, cardId).getBack();
	}

	/**
	 * Le pagine di una carta posseduta, come nel portafoglio
	 */
	public static ArrayList<CardContentItem> getContentItem(CardItem card, Activity activity) {
		ArrayList<CardContentItem> items = new ArrayList<CardContentItem>();
		String cId = card.getId();
		String cNumber = card.getNumber();
		// A card without a number falls back to the bare CardNumberYesNo prefix, so it is handled
		// as that type with an empty number.
		if (cNumber == null || cNumber.equals(""))
			cNumber = Constants.CardType.CardNumberYesNo.first2Chars;
		String cSaved = card.getSaved() == null ? "0.00" : card.getSaved();
		String cSavedAll = card.getSavedAll() == null ? "0" : card.getSavedAll();
		// The first two characters choose the card type; the rest is the code or the stamp count.
		String type = cNumber.substring(0, 2);
		int dim = getCodeDimmension(activity);
		if (type.equals(Constants.CardType.RaccoltaBollini.first2Chars)) {
			// For stamp cards the text after the prefix is the stamp count. A count of 0 gives
			// only the page asking at the till, plus the front photo.
			int num = Integer.valueOf(cNumber.substring(2));
			int[] res = DisegnoStampCard(num, Integer.valueOf(card.getmaxstamp()));
			if (num == 0) {
				items.add(new CardContentItem("Chiedi alla cassa come aggiungere bollini", false, true, false, false));
			} else {
				CardContentItem retro = LoadRetroImageFromSD(cId, activity);
				// The stamp page and the data page after it appear only when a back photo exists
				// and the current page holds a non-zero count; for any positive count res[2] is
				// between 1 and 10.
				if (retro != null && res[2] != 0) {
					items.add(new CardContentItem(cId, res[0], res[1], res[2], (int) (dim / PortaFoglio.StampImgFactor), retro.getImg()));
					items.add(new CardContentItem(card.getData(), false, false, false, true));
				}
			}
			CardContentItem front = LoadFrontImageFromSD(cId, activity);
			if (front != null)
				items.add(front);
		} else if (type.equals(Constants.CardType.CardNumberYesNo.first2Chars)) {
			// A bare prefix adds no number page; the photos follow either way.
			if (!cNumber.substring(2).equals(""))
				items.add(new CardContentItem(cNumber.substring(2), false, false, true, false));
			items.addAll(LoadImagesFromSD(activity, cId));
		} else {
			// Cashback cards put a credit page and a data page first, then drop their own prefix.
			// What remains is read again as a format prefix plus the code.
			if (type.equals(Constants.CardType.CASHBACK.first2Chars) || type.equals(Constants.CardType.CASHBACK1.first2Chars)) {
				items.add(new CardContentItem(cId, "Hai " + cSaved + " crediti disponibili.", type, cSaved, cSavedAll, true));
				items.add(new CardContentItem(card.getData(), false, false, false, true));
				cNumber = cNumber.substring(2);
			}
			// getBitmapCodeFromCardId strips the prefix itself and returns null for an unknown
			// format or contents it cannot encode; that null goes into the page unchanged.
			items.add(new CardContentItem(getBitmapCodeFromCardId(cNumber, cNumber.substring(0, 2), dim), cNumber));
			items.addAll(LoadImagesFromSD(activity, cId));
		}
		// A saved description, when present, is added after every other page.
		String descr = LoadDescrFromSD(activity, cId);
		if (descr != null)
			items.add(new CardContentItem(descr, false, true, false, false));
		return items;
	}

	/**
	 * La pagina di bollini da disegnare: quella dell'ultimo bollino raccolto
	 * @return {celle della pagina, numero del primo bollino, bollini raccolti nella pagina}
	 */
	public static int[] DisegnoStampCard(int collected, int max) {
		// No stamps yet: the first page with empty cells, e.g. (0, 25) gives {10, 1, 0}.
		if (collected <= 0)
			return new int[] { Math.min(BOLLINI_PAGINA, max), 1, 0 };
		// Finds the page of the last collected stamp. E.g. 23 of 25 is page 2, giving {min(10,
		// 25-20)=5, first stamp 21, 3 on the page}. Exactly 20 stays on page 1 with {10, 11, 10}.
		int page = (collected - 1) / BOLLINI_PAGINA;
		return new int[] { Math.min(BOLLINI_PAGINA, max - page * BOLLINI_PAGINA), page * BOLLINI_PAGINA + 1,
				collected - page * BOLLINI_PAGINA };
	}

	public static boolean isBarCodeValid(String code) {
		// The characters [, ] and | are refused in both names and codes; a bar code must also
		// contain no spaces.
		return isCardNameValid(code) && !code.contains(" ");
	}

	public static boolean isCardNameValid(String name) {
		return !(name.contains("[") || name.contains("]") || name.contains("|"));
	}

	/** nome del formato zxing dei due caratteri iniziali, "" se sconosciuti */
	public static String getBarCodeFormat(String first2Chars) {
		Constants.CardType type = Constants.CardType.getCardType(first2Chars);
		// An unknown prefix gives an empty format, so BarcodeFormat.valueOf throws
		// IllegalArgumentException, which getBitmapCodeFromCardId turns into null.
		return type == null ? "" : type.format;
	}

	/**
	 * Il codice (dopo i due caratteri iniziali) disegnato nel formato che i due caratteri indicano
	 */
	public static Bitmap getBitmapCodeFromCardId(String code, String first2Chars, int size) {
		try {
			// code must be at least two characters long, since substring(2) drops the type prefix
			// before encoding.
			return new QRCodeEncoder(code.substring(2), null, "TEXT_TYPE", getBarCodeFormat(first2Chars), size).encodeAsBitmap();
		} catch (WriterException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String generateRandomUUID() {
		// The result is 32 hex characters: the random UUID without its four dashes.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * La data yyyy-MM-dd nel formato del telefono; "Nessuna" se non c'e'
	 */
	public static String getFormatedDate(String date, Context ctx) {
		// Null or unparsable text gives Nessuna; otherwise the device's short date format is used.
		Date d = stringToDate(date, "yyyy-MM-dd");
		if (d == null)
			return "Nessuna";
		return android.text.format.DateFormat.getDateFormat(ctx).format(d);
	}

	public static Date stringToDate(String date, String pattern) {
		if (date == null)
			return null;
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/* ---------------------------------------------------------------- file delle carte (<files>/Cards) */

	private static File cardFile(Context ctx, String name) {
		// Each call creates the Cards folder if needed, so callers can open files in it directly.
		File dir = new File(ctx.getFilesDir(), "Cards");
		dir.mkdirs();
		return new File(dir, name);
	}

	public static void SaveImgToSdCard(String name, Bitmap bmp, Context ctx) {
		// A null bitmap is skipped, and the .png suffix is added here. PNG is lossless, so the
		// quality value 100 has no effect.
		if (bmp == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(cardFile(ctx, name + ".png"));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
		}
	}

	public static void SaveDescrToSdCard(Context ctx, String cardId, String descr) {
		writeFile(cardFile(ctx, cardId + ".txt"), descr);
	}

	public static String LoadDescrFromSD(Context ctx, String cardId) {
		File f = cardFile(ctx, cardId + ".txt");
		// A missing file gives null, which getContentItem uses to skip the description page.
		return f.exists() ? readFile(f) : null;
	}

	private static CardContentItem loadImage(Context ctx, String name) {
		// Photos are looked up through RemoteImageCache by id: cardId for the front, cardId_back
		// for the back. These are the base names that SaveImgToSdCard and dropboxSync use.
		ImageInfo info = new ImageInfo();
		info.id = name;
		Bitmap b = RemoteImageCache.getIdm(ctx).getImage(info);
		return b == null ? null : new CardContentItem(b);
	}

	public static CardContentItem LoadFrontImageFromSD(String cardId, Context ctx) {
		return loadImage(ctx, cardId);
	}

	public static CardContentItem LoadRetroImageFromSD(String cardId, Context ctx) {
		return loadImage(ctx, cardId + "_back");
	}

	/** le foto della carta: fronte e retro, quelle che ci sono */
	public static ArrayList<CardContentItem> LoadImagesFromSD(Context ctx, String cardId) {
		ArrayList<CardContentItem> imgs = new ArrayList<CardContentItem>();
		// The front comes before the back, and missing photos are dropped, so the list holds 0, 1
		// or 2 items.
		for (CardContentItem item : new CardContentItem[] { LoadFrontImageFromSD(cardId, ctx), LoadRetroImageFromSD(cardId, ctx) }) {
			if (item != null)
				imgs.add(item);
		}
		return imgs;
	}

	/** il segno del controllo delle immagini in Android/telvinia/TEST */
	public static void SaveTESTToSdCard(Context ctx, String value) {
		// Written to public external storage under Android/telvinia, not to the app's Cards
		// folder.
		File dir = new File(Environment.getExternalStoragePublicDirectory("Android"), "telvinia");
		dir.mkdirs();
		writeFile(new File(dir, "TEST"), value);
	}

	static void writeFile(File f, String text) {
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}

	/** il testo del file, null se non si legge */
	static String readFile(File f) {
		try {
			FileInputStream in = new FileInputStream(f);
			// The buffer is sized from the file length and filled by one read. n can be -1 at the
			// end of the stream, and Math.max turns that into an empty string.
			byte[] b = new byte[(int) f.length()];
			int n = in.read(b);
			in.close();
			return new String(b, 0, Math.max(n, 0), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/* ---------------------------------------------------------------- grafica */

	public static int hex2Rgb(String color) {
		return Color.parseColor(color);
	}

	/** il nero dell'app sui colori chiari, altrimenti il bianco */
	public static int GetColorBasedOnPerceivedBrightness(int r, int g, int b, Context ctx) {
		// Perceived brightness is the root of the weighted squared channels, and above 130 the
		// text is black. E.g. white (255,255,255) gives 255, so black text; pure blue (0,0,255)
		// gives about 66, so white text.
		double brightness = Math.sqrt(r * r * .241 + g * g * .691 + b * b * .068);
		return ctx.getResources().getColor(brightness > 130 ? R.color.black : R.color.white);
	}

	public static Bitmap invert(Bitmap src) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// Each colour channel becomes 255 minus itself while alpha is kept, e.g. red (255,0,0)
		// turns cyan (0,255,255).
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0 })));
		new Canvas(out).drawBitmap(src, 0, 0, paint);
		return out;
	}

	public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/** stessa proporzione, larghezza data */
	public static Bitmap resizeRectBitmap(Bitmap bmp, int width) {
		// The height keeps the ratio through integer division, e.g. 400x300 resized to width 200
		// gives 200x150.
		return Bitmap.createScaledBitmap(bmp, width, bmp.getHeight() * width / bmp.getWidth(), true);
	}

	/** stessa proporzione, altezza data */
	public static Bitmap resizeRectBitmapFromHeight(Bitmap bmp, int height) {
		return Bitmap.createScaledBitmap(bmp, bmp.getWidth() * height / bmp.getHeight(), height, true);
	}

	public static Drawable getDrawable(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		// getIdentifier returns 0 for an unknown name, and that gives null instead of an
		// exception, e.g. for a neg_ name with no drawable.
		return id == 0 ? null : ctx.getResources().getDrawable(id);
	}

	public static String getHtmlDataWithFont(String text) {
		// Wraps the text in a page whose body uses the Heldustry font loaded from the app's
		// assets.
		return "<html><head><style type=\"text/css\">@font-face {font-family: Heldustry; src: url(\"file:///android_asset/HeldustryFTRegular.ttf\")}"
				+ " body {font-family: Heldustry;}</style></head><body>" + text + "</body></html>";
	}

	public static String getHtmlDataWithoutFont(String text) {
		return "<html><body>" + text + "</body></html>";
	}
}
