/*
 * Checks the shop list screen against the inherited test server. It covers pull-to-refresh, the
 * category and card wheels with their load-more footer, and address search with suggestions and
 * error cases. It also covers barcode scanning, opening a shop, the wallet button, the auto-hiding
 * scan button, the empty list and re-registration of an unknown device. Package-visible static
 * helpers read list rows, wheel titles and colours, and simulate touches. The private helpers wait
 * for map requests or usage statistics to reach the server.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.LINKDispatcher;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.activities.ShopDetail;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.ui.DelayAutoCompleteTextView;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.ShopLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopActivityTest extends Ambiente {

	/** la riga i della lista come la lista la disegna */
	static View riga(ListView list, int i) {
		// Passing a null convertView makes the adapter build a fresh row, so the row reflects the
		// adapter's data even if the list never laid it out.
		return list.getAdapter().getView(i, null, list);
	}

	static String testo(View v, int id) {
		// Fails with a cast error if the view with that id is not a TextView.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int icona(View v, int id) {
		// Returns the resource id the shadow drawable was created from, so icons can be compared
		// with R.drawable ids.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int sfondo(View riga) {
		// Throws a ClassCastException if the row's background is not a plain colour.
		return ((ColorDrawable) riga.getBackground()).getColor();
	}

	/** i nomi dei negozi della lista (senza il footer) */
	static List<String> nomi(ListView list) {
		List<String> nomi = new ArrayList<String>();
		// Footer rows are assumed to be at the end, so count minus footer count covers only shop
		// rows.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			nomi.add(testo(riga(list, i), R.id.name));
		return nomi;
	}

	/** il testo della voce che la rotella mostra */
	static String titolo(AbstractWheel rotella) {
		return testo(rotella, R.id.text);
	}

	private static void tocco(View v, int azione, float x, float y) {
		// Down time and event time are the same instant, and the event is recycled once
		// dispatched.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, azione, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** trascina la rotella di tante voci (positivo: le successive, il dito verso sinistra) */
	static void gira(AbstractWheel rotella, int voci) {
		// Unmeasured wheels report width 0, so one item is taken as 48 dp: at density 1.5 that is
		// 72 pixels, and 4 items move the finger from x=1000 to x=712.
		float passo = rotella.getWidth() > 0 ? rotella.getWidth() : 48 * rotella.getResources().getDisplayMetrics().density;
		tocco(rotella, MotionEvent.ACTION_DOWN, 1000, 10);
		tocco(rotella, MotionEvent.ACTION_MOVE, 1000 - voci * passo, 10);
		tocco(rotella, MotionEvent.ACTION_UP, 1000 - voci * passo, 10);
	}

	/** tira giu' la lista dalla cima */
	static void tira(ShopActivity shops) {
		View swipe = shops.findViewById(R.id.swipe_refresh_layout);
		// Pulls 100 dp in two steps: at density 2 the finger goes from y=10 to 110 and then to 210
		// before lifting.
		float dy = 100 * swipe.getResources().getDisplayMetrics().density;
		tocco(swipe, MotionEvent.ACTION_DOWN, 50, 10);
		tocco(swipe, MotionEvent.ACTION_MOVE, 50, 10 + dy / 2);
		tocco(swipe, MotionEvent.ACTION_MOVE, 50, 10 + dy);
		tocco(swipe, MotionEvent.ACTION_UP, 50, 10 + dy);
	}

	private void aspettaRichiesta(String parte) {
		// Matches any request so far to the map endpoint that contains the given parameter text.
		aspetta(() -> server.richieste().stream().anyMatch(r -> r.startsWith("markermappa.php?") && r.contains(parte)));
	}

	/** i secondi dopo un filtro, poi la statistica arriva al server */
	private void aspettaStatistica(String evento) {
		// The statistic is sent only after a delay, so the main looper is advanced 4 seconds
		// before polling the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		aspetta(() -> server.statistiche().contains("usoapp.php?so=android&event=" + evento));
	}

	private static String messaggioAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was ever shown or the latest one has been dismissed.
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	/** un negozio gia' nel database: la lista e il piede lo ricaricano lo stesso dal server */
	private void negozioInMemoria() {
		// Seeds one shop locally before the activity starts; the expected name lists below still
		// contain it only once.
		MyDb.getInstance(app).insertNEGOZI("1", "45.4790,9.1770", "3", "101", "_pj", "11,21", "", "Caffè Brera", "5", "", "", "");
	}

	@Test
	public void tirareLaListaLaRicaricaDalServer() {
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		assertEquals("Agenzia Viaggi Duomo", nomi(list).get(0));
		// Moving the position makes the pull fetch a list centred on the new point, whose first
		// shop differs.
		posizione(45.4520, 9.1710);
		tira(shops);
		assertEquals("Navigli Fitness", nomi(lista(shops)).get(0));
	}

	@Test
	public void laRotellaDelleCategorieFiltraINegozi() {
		negozioInMemoria();
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		AbstractWheel categorie = shops.findViewById(R.id.category_spinner);
		assertEquals("Tutte le categorie", titolo(categorie));

		// Four items forward reach the restaurants category, which has exactly two shops.
		gira(categorie, 4);
		assertEquals("Ristoranti e Bar", titolo(categorie));
		assertEquals(Arrays.asList("Caffè Brera", "Pizzeria Da Gennaro"), nomi(lista(shops)));
		gira(categorie, -4);
		// Going back to all categories restores the full list of 12 shops.
		assertEquals(12, nomi(lista(shops)).size());

		// One step back from the first item wraps around to the last category.
		gira(categorie, -1);
		assertEquals("Wi-Fi gratuito", titolo(categorie));
		List<String> wifi = Arrays.asList("Agenzia Viaggi Duomo", "Caffè Brera", "Lavanderia Sarpi", "Profumeria Bellini");
		assertEquals(wifi, nomi(lista(shops)));
		// A filtered list gets a footer row; tapping it requests more shops for that category, and
		// the visible names stay the same.
		assertEquals(1, list.getFooterViewsCount());
		riga(list, list.getCount() - 1).performClick();
		aspettaRichiesta("&categ=[]_pj&");
		assertEquals(wifi, nomi(lista(shops)));

		aspettaStatistica("FilterCateg_pj");
		assertFalse(server.statistiche().contains("usoapp.php?so=android&event=FilterCateg_3"));

		// One step forward wraps back to all categories, and the footer is removed.
		gira(categorie, 1);
		assertEquals("Tutte le categorie", titolo(categorie));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void laRotellaDelleCarteMostraINegoziDelleCarteDellUtente() {
		negozioInMemoria();
		ShopActivity shops = avviaConCarte("11", "41");
		ListView list = lista(shops);
		AbstractWheel carte = shops.findViewById(R.id.card_spinner);
		assertEquals("Tutte le carte", titolo(carte));

		// The my-cards filter shows only shops linked to the user's cards 11 and 41, each row
		// coloured with its card's colour.
		gira(carte, -1);
		assertEquals("Le mie carte", titolo(carte));
		assertEquals(Arrays.asList("Boutique Stile Montenapoleone", "Caffè Brera", "Profumeria Bellini"), nomi(lista(shops)));
		assertEquals(Color.parseColor("#8E44AD"), sfondo(riga(list, 0)));
		assertEquals(Color.parseColor("#D35400"), sfondo(riga(list, 1)));
		assertEquals(Color.parseColor("#E84393"), sfondo(riga(list, 2)));

		// A second step back selects a single card, narrowing the list to its two shops.
		gira(carte, -1);
		assertEquals("Profumeria Bellini Beauty", titolo(carte));
		List<String> conLaCarta = Arrays.asList("Boutique Stile Montenapoleone", "Profumeria Bellini");
		assertEquals(conLaCarta, nomi(lista(shops)));
		riga(list, list.getCount() - 1).performClick();
		aspettaRichiesta("&card=[]41");
		assertEquals(conLaCarta, nomi(lista(shops)));

		aspettaStatistica("FilterCard_41");

		// le carte cambiate altrove riportano i filtri a tutte e tolgono il piede
		shops.sendBroadcast(new Intent(Constants.ShopBroadCastFilter));
		// The broadcast is delivered on the main looper, so it is idled before the wheel is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tutte le carte", titolo(carte));
		assertEquals(0, list.getFooterViewsCount());

		// a posizione gia' nota il caricatore chiede la carta data
		ShopLoader loader = new ShopLoader(shops, shops);
		// A loader that already has a position sends a map request filtered on the card id passed
		// to start.
		loader.start(true);
		loader.start("11");
		aspettaRichiesta("&card=[]11");
	}

	@Test
	public void laRicercaDiUnIndirizzoMostraINegoziAttornoAQuello() {
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		shops.findViewById(R.id.search).performClick();
		// The search button swaps the filter line for the search line.
		assertEquals(View.VISIBLE, shops.findViewById(R.id.search_line).getVisibility());
		assertEquals(View.GONE, shops.findViewById(R.id.filter_line).getVisibility());

		DelayAutoCompleteTextView indirizzo = shops.findViewById(R.id.search_address);
		indirizzo.setText("via");
		indirizzo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Waits until the suggestion popup shows both results for "via".
		aspetta(() -> indirizzo.isPopupShowing() && indirizzo.getAdapter().getCount() == 2);
		assertEquals("Via Paolo Sarpi, 30, 20154 Milano MI, Italia", testo(indirizzo.getAdapter().getView(1, null, list), R.id.card_title));
		indirizzo.setListSelection(1);
		// Picking suggestion 1 recentres the map request on that address's coordinates.
		indirizzo.performCompletion();

		aspettaRichiesta("&c=45.4782,9.1782&");
		assertEquals("Lavanderia Sarpi", nomi(lista(shops)).get(0));
	}

	/** scrive l'indirizzo e si ferma: i suggerimenti partono dopo la pausa */
	private static void scrivi(DelayAutoCompleteTextView indirizzo, String testo) {
		indirizzo.setText(testo);
		// Suggestions start only after typing pauses, so the looper is advanced one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void unIndirizzoApprossimatoOErratoLoDice() {
		ShopActivity shops = avvia();
		lista(shops);
		shops.findViewById(R.id.search).performClick();
		DelayAutoCompleteTextView indirizzo = shops.findViewById(R.id.search_address);

		scrivi(indirizzo, "via inesistente milano");
		aspetta(() -> "Indirizzo errato".equals(messaggioAlert()));
		// An address that cannot be found clears the field as well as showing the alert.
		assertEquals("", indirizzo.getText().toString());

		scrivi(indirizzo, "corso buenos aires");
		aspetta(() -> ShadowToast.getLatestToast() != null);
		// An approximate match shows a toast but still searches around the point found.
		assertEquals("Indirizzo approssimato", testo(ShadowToast.getLatestToast().getView(), R.id.text));
		aspettaRichiesta("&c=45.4785,9.2106&");
		assertEquals("Alimentari Meneghini", nomi(lista(shops)).get(0));
	}

	/** tocca "scansiona" e fa rispondere l'app Barcode Scanner */
	private static Intent scansiona(ShopActivity shops, String codice, String formato) {
		shops.findViewById(R.id.scan).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(shops).getNextStartedActivityForResult();
		// The scanner request is also queued as a started activity; consuming it here makes the
		// final call return only what opens after the result, or null.
		shadowOf(shops).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(shops).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", codice).putExtra("SCAN_RESULT_FORMAT", formato));
		return shadowOf(shops).getNextStartedActivity();
	}

	@Test
	public void laScansioneApreUnaCartaNuovaOIlLinkTelviNia() {
		ShopActivity shops = avvia();
		lista(shops);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		Intent carta = scansiona(shops, "8001234567890", "EAN_13");
		assertEquals(CardEditActivity.class.getName(), carta.getComponent().getClassName());
		assertEquals("8001234567890", carta.getStringExtra("bar_code"));
		assertEquals("EAN_13", carta.getStringExtra("format"));
		// A scanned product code opens the card editor in new-card mode.
		assertTrue(carta.getBooleanExtra("new", false));

		String link = "http://www.deal-links.example/act?bol=1&tk=BOL-BRERA-1";
		Intent atto = scansiona(shops, link, "QR_CODE");
		assertEquals(LINKDispatcher.class.getName(), atto.getComponent().getClassName());
		assertEquals(link, atto.getDataString());
	}

	@Test
	public void unCodiceNonValidoOLaMancanzaDiFotocameraSonoDetti() {
		ShopActivity shops = avvia();
		lista(shops);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Nothing is started for a plain text code; an alert is shown instead.
		assertNull(scansiona(shops, "ciao mondo", "QR_CODE"));
		assertEquals("Non ci sembra un codice valido.", messaggioAlert());

		// la fotocamera c'e', l'app Barcode Scanner no
		shadowOf(app).checkActivities(true);
		shops.findViewById(R.id.scan).performClick();
		assertEquals("Non puoi usare questa funzione su questo dispositivo.", messaggioAlert());

		// Without a camera no activity is started at all, and the same alert appears.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		shops.findViewById(R.id.scan).performClick();
		assertNull(shadowOf(shops).getNextStartedActivity());
		assertEquals("Non puoi usare questa funzione su questo dispositivo.", messaggioAlert());
	}

	@Test
	public void ilTapSuUnNegozioApreLaSuaPaginaSenzaReteNo() {
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		// Row 1 is Libreria Ambrosiana; the tap opens its detail page, passing the Shop as a
		// serializable extra keyed by its class name.
		list.performItemClick(riga(list, 1), 1, 0);
		Intent pagina = shadowOf(shops).getNextStartedActivity();
		assertEquals(ShopDetail.class.getName(), pagina.getComponent().getClassName());
		assertEquals("Libreria Ambrosiana", ((Shop) pagina.getSerializableExtra(Shop.class.getName())).getC2name());
		assertEquals(R.anim.push_up_in, shadowOf(shops).getPendingTransitionEnterAnimationResourceId());

		// With no active network the tap starts nothing and inserts a message row at the top,
		// pushing Libreria Ambrosiana from index 1 to 2.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.performItemClick(riga(list, 1), 1, 0);
		assertNull(shadowOf(shops).getNextStartedActivity());
		assertEquals("Nessuna Connessione Internet", nomi(list).get(0));
		assertEquals("Libreria Ambrosiana", nomi(list).get(2));
	}

	@Test
	public void ilTastoASinistraPortaAlPortafoglio() {
		ShopActivity shops = avvia();
		lista(shops);
		shops.findViewById(R.id.left_menu).performClick();
		assertEquals(PortaFoglio.class.getName(), shadowOf(shops).getNextStartedActivity().getComponent().getClassName());
		// The wallet opens with the slide-in-from-left transition.
		assertEquals(R.anim.pull_in_left, shadowOf(shops).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void ilTastoScansioneSparisceToccandoLaListaETornaQualcheSecondoDopo() {
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		View scan = shops.findViewById(R.id.scan);
		int[] xy = new int[2];
		list.getLocationInWindow(xy);
		long t = SystemClock.uptimeMillis();
		// A tap 10 pixels inside the list's window position, dispatched through the activity so
		// its touch handling sees it.
		shops.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10, 0));
		shops.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, scan.getVisibility());
		// After one second the scan button is gone; three seconds later it is visible again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, scan.getVisibility());
	}

	@Test
	public void senzaNegoziVicinoLoDice() {
		// A position far from every test shop leaves only the no-shops message.
		posizione(41.9028, 12.4964);
		ListView list = lista(avvia());
		assertEquals(Arrays.asList("Nessun negozio entro 10 Km"), nomi(list));
		TextView messaggio = riga(list, 0).findViewById(R.id.name);
		// The message row has a transparent background, and its text colour differs from the
		// list's background so it stays readable.
		assertEquals(0, sfondo(riga(list, 0)));
		assertNotEquals(messaggio.getCurrentTextColor(), ((ColorDrawable) list.getBackground()).getColor());
	}

	@Test
	public void unDispositivoCheIlServerNonConosceSiRegistraDiNuovo() throws Exception {
		ShopActivity shops = avvia();
		lista(shops);
		serverSenzaUtenti();

		// After the server forgets the user, the pull shows an unknown-user row and opens the
		// splash. The splash registers the device again and reopens the shop list, which then
		// loads normally.
		tira(shops);
		assertEquals("Utente Sconociuto", nomi(lista(shops)).get(0));
		SplashActivity splash = segui(shops, SplashActivity.class);
		ShopActivity dinuovo = segui(splash, ShopActivity.class);
		assertNotNull(server.utente(uuid()));
		assertEquals("Agenzia Viaggi Duomo", nomi(lista(dinuovo)).get(0));
	}
}
