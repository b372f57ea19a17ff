/*
 * Robolectric tests for the shop detail page. Each test opens the shop list, then either taps a
 * row or feeds a scanned link, follows the ShopDetail that gets started and waits for its loading
 * view to turn INVISIBLE before reading anything. The detail list's adapter builds the header at
 * position 0, the accepted cards after it and the footer at the last position. Assertions compare
 * texts, icons and colours with the test server's data and read the intents the page starts. They
 * also wait for the statistics calls the server records, because network work finishes later than
 * the click that caused it.
 */
package com.telvinia.TelviNia;

import static com.telvinia.TelviNia.ShopActivityTest.icona;
import static com.telvinia.TelviNia.ShopActivityTest.nomi;
import static com.telvinia.TelviNia.ShopActivityTest.riga;
import static com.telvinia.TelviNia.ShopActivityTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.FullScreenActivity;
import com.telvinia.TelviNia.activities.LINKDispatcher;
import com.telvinia.TelviNia.activities.PreferenceActivity;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.activities.ShopDetail;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.JSONParser;
import com.telvinia.TelviNia.utils.ShopDetailLoader;
import com.telvinia.TelviNia.utils.Utility;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Rows are read by asking the adapter for the view at a position with no view to reuse, so a row
 * can be checked even if the list has not laid it out on screen.
 */
public class ShopDetailTest extends Ambiente {

	/** dalla lista, tocca il negozio e segue la sua pagina fino al caricamento */
	private ShopDetail apri(ShopActivity shops, String nome) {
		ListView list = lista(shops);
		// The same index is passed as both row and position, so the click reports the row that
		// carries the name.
		int i = nomi(list).indexOf(nome);
		list.performItemClick(riga(list, i), i, 0);
		return caricata(segui(shops, ShopDetail.class));
	}

	private static ShopDetail caricata(ShopDetail d) {
		// Until loading turns INVISIBLE the header and footer may still be empty, so every helper
		// that reads the page goes through this wait.
		aspetta(() -> d.findViewById(R.id.loading).getVisibility() == View.INVISIBLE);
		return d;
	}

	private static ListView lista(ShopDetail d) {
		return d.findViewById(R.id.cardslistview);
	}

	/** la testata con il negozio e le promo */
	private static View testata(ShopDetail d) {
		return lista(d).getAdapter().getView(0, null, lista(d));
	}

	/** il piede con indirizzo, iscrizione e contatti */
	private static View piede(ShopDetail d) {
		ListView l = lista(d);
		// The footer is the last position: a list with a header, two cards and a footer has a
		// count of 4, and the footer sits at 3.
		return l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
	}

	/** la riga della tessera accettata i */
	private static View tessera(ShopDetail d, int i) {
		// The offset of 1 skips the header, so card 0 is at position 1.
		return lista(d).getAdapter().getView(1 + i, null, lista(d));
	}

	private static int giorno(View v, int id) {
		// Index 0 of getCompoundDrawables is the left drawable, and the shadow reports the
		// resource it was inflated from, so days are compared by resource id rather than by
		// pixels.
		return shadowOf(((TextView) v.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private void aspettaStatistica(String s) {
		aspetta(() -> server.statistiche().contains(s));
	}

	/** il colore della testata della tessera */
	private static int colore(View tessera) {
		// The card header is the parent of cornerText, and its GradientDrawable holds a
		// ColorStateList whose default colour is the one drawn.
		View testa = (View) tessera.findViewById(R.id.cornerText).getParent();
		return ((GradientDrawable) testa.getBackground()).getColor().getDefaultColor();
	}

	private static Intent prossima(Activity a) {
		// A one-element array lets the lambda hand out the intent it found. getNextStartedActivity
		// removes that intent from the shadow's queue, so repeated calls return successive starts
		// in order.
		Intent[] i = new Intent[1];
		aspetta(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	/** la vista e i suoi contenitori nella testata sono visibili */
	private static boolean siVede(View v, View testata) {
		// Walks up the parents until the header root, so a view counts as visible only if no
		// container on the way is hidden; the header itself is not checked.
		for (; v != testata; v = (View) v.getParent())
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	@Test
	public void laPaginaMostraNegozioPromoContattiETessereAccettate() {
		// "21" is the cashback card: without it (see the later card test) the same card sits at
		// index 1 with c2id 21, while here it moves to index 0.
		ShopActivity shops = avviaConCarte("21");
		ShopDetail d = apri(shops, "Caffè Brera");
		View t = testata(d);
		assertTrue(siVede(t.findViewById(R.id.textOfferta), t));
		assertEquals(R.drawable.neg_3, icona(t, R.id.shop_icon));
		assertEquals("Caffè Brera", testo(t, R.id.shop_name));
		assertEquals("Fino al 5% di Sconto o cashback", testo(t, R.id.discount));
		assertEquals("10 min", testo(t, R.id.time));
		assertEquals(R.drawable.neg_omino, icona(t, R.id.omino));
		assertEquals("Cappuccino e brioche a 2,50 euro dal lunedì al venerdì fino alle 11.", testo(t, R.id.textOfferta));
		// The promo runs Monday to Friday, so Friday shows the "on" icon and Saturday the _off
		// icon.
		assertEquals(R.drawable.neg_promoweekday, giorno(t, R.id.friday));
		assertEquals(R.drawable.neg_promoweekday_off, giorno(t, R.id.saturday));

		View p = piede(d);
		assertEquals("Via Brera, 15\n20121 Milano (MI)", testo(p, R.id.map_button));
		assertEquals(View.VISIBLE, p.findViewById(R.id.pj_button).getVisibility());
		for (int id : new int[] { R.id.phone_button, R.id.web_button, R.id.mail_button, R.id.fb_button })
			assertTrue(p.findViewById(id).hasOnClickListeners());
		assertFalse(p.findViewById(R.id.twit_button).hasOnClickListeners());
		assertFalse(p.findViewById(R.id.google_button).hasOnClickListeners());

		// la tessera che l'utente ha viene prima, nel suo colore e con le sue pagine
		View mia = tessera(d, 0);
		assertEquals("TelviNia Cashback", testo(mia, R.id.title));
		assertEquals("Cashback 5%", testo(mia, R.id.subtitle));
		// The held card keeps its own colour, while the card the user lacks gets 0xFF999999 and
		// the not_in_db marker.
		assertEquals(0xFFF39C12, colore(mia));
		assertEquals(View.VISIBLE, mia.findViewById(R.id.in_db).getVisibility());
		assertTrue(((ViewPager) mia.findViewById(R.id.pager)).getAdapter().getCount() > 0);

		View altra = tessera(d, 1);
		assertEquals("Caffè Brera Bollini", testo(altra, R.id.title));
		// "0/10" is the stamps collected out of the 10 that the card text asks for.
		assertEquals("0/10", testo(altra, R.id.cornerText));
		assertEquals(0xFF999999, colore(altra));
		assertEquals(View.VISIBLE, altra.findViewById(R.id.not_in_db).getVisibility());
		assertTrue(testo(altra, R.id.card_info).startsWith("Raccogli 10 bollini: il caffè successivo è offerto dalla casa."));

		// senza promo: dopo nome, sconto e distanza vengono subito le tessere accettate
		View senza = testata(apri(shops, "ElettroCasa Più"));
		for (int id : new int[] { R.id.shop_name, R.id.discount, R.id.time, R.id.textView2 })
			assertTrue(siVede(senza.findViewById(id), senza));
		for (int id : new int[] { R.id.textOfferta, R.id.monday, R.id.one_image_layout, R.id.pager })
			assertFalse(siVede(senza.findViewById(id), senza));
	}

	@Test
	public void lePromoMostranoLeImmaginiSiEspandonoEApronoIlLink() {
		ShopActivity shops = avvia();
		ShopDetail una = apri(shops, "Caffè Brera");
		ImageView immagine = testata(una).findViewById(R.id.one_image);
		// The progress bar hides once the promo image has been downloaded and set.
		aspetta(() -> testata(una).findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
		Bitmap b = ((BitmapDrawable) immagine.getDrawable()).getBitmap();
		// The expected pixel is opaque, with each channel's top bit forced on (0x80) and its low
		// seven bits taken from the file name's hashCode, so every channel falls between 128 and
		// 255.
		assertEquals(0xFF000000 | 0x808080 | ("promo-101.png".hashCode() & 0x7F7F7F), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));

		ShopDetail tre = apri(shops, "Pizzeria Da Gennaro");
		View t = testata(tre);
		ViewPager pager = t.findViewById(R.id.pager);
		// With three promos the pager replaces the single-image layout.
		assertEquals(View.GONE, t.findViewById(R.id.one_image_layout).getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		// Advancing the main looper by 500 ms runs the scheduled page change, moving from 0 to 1,
		// and the promo text follows the current page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Sabato e domenica la bibita per i bambini è offerta.", testo(t, R.id.textOfferta));
		// il pager prende l'altezza dell'immagine della promo
		ImageView pagina = pager.findViewWithTag(1).findViewById(R.id.card_img);
		// Pages are found by their position tag, and the pager's height is set from the current
		// page's image.
		assertEquals(pagina.getDrawable().getIntrinsicHeight(), pager.getLayoutParams().height);

		// The first tap expands the promo (day line shown, ExpandPromo statistic sent), and the
		// second tap opens its page.
		t.findViewById(R.id.textOfferta).performClick();
		assertEquals(View.VISIBLE, tre.findViewById(R.id.week_day_line).getVisibility());
		aspettaStatistica("usoapp.php?so=android&event=ExpandPromo_202");
		t.findViewById(R.id.textOfferta).performClick();
		assertEquals(server.base() + "pagina/promo-202.html", prossima(tre).getDataString());
		// Only the uuid prefix and the promo id suffix are checked; whatever sits between them may
		// vary.
		aspetta(() -> server.statistiche().stream().anyMatch(s -> s.startsWith("promoclic.php?uuid=" + uuid()) && s.endsWith("&promo=202")));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Ten more seconds leave the pager on index 2, the last of three pages.
		assertEquals(2, pager.getCurrentItem());

		// chiusa la pagina, le promo non scorrono piu'
		ActivityController<ShopDetail> c = Robolectric.buildActivity(ShopDetail.class, tre.getIntent()).setup();
		ViewPager chiusa = testata(caricata(c.get())).findViewById(R.id.pager);
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, chiusa.getCurrentItem());
	}

	/** il modulo dei dati di contatto che la pagina ha aperto */
	private PreferenceActivity modulo(ShopDetail d, Intent[] richiesta) {
		// The request is stored in the caller's array so the test can later send the result back
		// under the same intent.
		richiesta[0] = prossima(d);
		assertEquals(PreferenceActivity.class.getName(), richiesta[0].getComponent().getClassName());
		// "1" is the shop id of the shop that opened the form.
		assertEquals("1", richiesta[0].getStringExtra("shopid"));
		return Robolectric.buildActivity(PreferenceActivity.class, richiesta[0]).setup().get();
	}

	@Test
	public void iscriversiChiedeIDatiDiContattoEPoiIscrive() {
		ShopDetail d = apri(avvia(), "Caffè Brera");
		Button iscriviti = piede(d).findViewById(R.id.reg_button);
		assertEquals("Iscriviti a questo negozio", iscriviti.getText().toString());

		Intent[] richiesta = new Intent[1];
		iscriviti.performClick();
		PreferenceActivity no = modulo(d, richiesta);
		no.findViewById(R.id.annula).performClick();
		assertTrue(no.isFinishing());
		aspettaStatistica("usoapp.php?&so=android&event=C2newsAbort_1");

		iscriviti.performClick();
		PreferenceActivity si = modulo(d, richiesta);
		((EditText) si.findViewById(R.id.user_mail)).setText("mario.rossi@example.com");
		((RadioButton) si.findViewById(R.id.radio_mail_btn)).setChecked(true);
		si.findViewById(R.id.salva).performClick();
		// Saving goes through the server, so finishing happens after the save completes.
		aspetta(si::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(si).getResultCode());
		assertEquals("mario.rossi@example.com", server.utente(uuid()).optString("usermail"));

		// The form's result is not routed to the page automatically; delivering RESULT_OK here is
		// what makes the page subscribe and relabel the button.
		shadowOf(d).receiveResult(richiesta[0], Activity.RESULT_OK, null);
		assertEquals("Sei già iscritto al negozio", iscriviti.getText().toString());
		assertEquals("1", Utility.getNegoziIscritti(app).get(0).getC2id());
		assertEquals("1", server.utente(uuid()).optString("userc2number"));
	}

	/** il dialogo di cancellazione aperto dal tasto dell'iscrizione */
	private static Dialog cancellazione(ShopDetail d, Button iscriviti) {
		iscriviti.performClick();
		DialogFragment[] f = new DialogFragment[1];
		// The && order makes sure the fragment exists and has created its dialog before isShowing
		// is read.
		aspetta(() -> (f[0] = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("dialog")) != null
				&& f[0].getDialog() != null && f[0].getDialog().isShowing());
		return f[0].getDialog();
	}

	@Test
	public void cancellarsiVuoleLaSpuntaPoiTornaIscriviti() {
		ShopActivity shops = avvia();
		// Registering the mail first gives the server contact data, so the next tap subscribes
		// straight away without opening the form.
		new JSONParser().getJSONFromUrl(Constants.LINK_RegistrazioneBis + "uuid=" + uuid() + "&mail=mario.rossi@example.com", false);
		ShopDetail d = apri(shops, "Caffè Brera");
		Button iscriviti = piede(d).findViewById(R.id.reg_button);
		iscriviti.performClick();
		aspetta(() -> iscriviti.getText().toString().equals("Sei già iscritto al negozio"));

		Dialog dialogo = cancellazione(d, iscriviti);
		aspettaStatistica("usoapp.php?so=android&event=C2newsDeleteForm_1");
		// With the box unticked the button reads "No, grazie" and only aborts; ticking it changes
		// it to "Si, grazie", which deletes the subscription.
		assertEquals("No, grazie", ((Button) dialogo.findViewById(R.id.choice)).getText().toString());
		dialogo.findViewById(R.id.choice).performClick();
		aspettaStatistica("usoapp.php?so=android&event=C2newsDeleteAbort_1");
		assertEquals("Sei già iscritto al negozio", iscriviti.getText().toString());

		dialogo = cancellazione(d, iscriviti);
		((CheckBox) dialogo.findViewById(R.id.canc_choice)).setChecked(true);
		assertEquals("Si, grazie", ((Button) dialogo.findViewById(R.id.choice)).getText().toString());
		dialogo.findViewById(R.id.choice).performClick();
		aspetta(() -> iscriviti.getText().toString().equals("Iscriviti a questo negozio"));
		// Unsubscribing clears both the local list of subscribed shops and the server's
		// userc2number.
		assertTrue(Utility.getNegoziIscritti(app).isEmpty());
		assertEquals("0", server.utente(uuid()).optString("userc2number"));
	}

	@Test
	public void unaTesseraAccettataSiAggiungeOSeNeLeggeLaNota() {
		ShopDetail d = apri(avvia(), "Caffè Brera");
		View tessera = tessera(d, 1);
		tessera.findViewById(R.id.add_card).performClick();
		Intent carta = prossima(d);
		assertEquals(CardEditActivity.class.getName(), carta.getComponent().getClassName());
		// The card the user lacks opens the editor in new-card mode, carrying the card's id.
		assertTrue(carta.getBooleanExtra("new", false));
		assertEquals("21", carta.getStringExtra("c2id"));

		tessera(d, 0).findViewById(R.id.card_info).performClick();
		Intent nota = prossima(d);
		assertEquals("11", nota.getStringExtra("c2id"));
		assertEquals(server.base() + "pagina/carta-11.html", nota.getStringExtra("carddesclink"));
		FullScreenActivity pagina = Robolectric.buildActivity(FullScreenActivity.class, nota).setup().get();
		// getLastLoadData returns the HTML passed to the WebView's loadData, so this checks the
		// card note that was fetched.
		assertTrue(shadowOf((WebView) pagina.findViewById(R.id.cardText)).getLastLoadData().data
				.contains("Raccogli 10 bollini: il caffè successivo è offerto dalla casa."));
	}

	@Test
	public void iContattiApronoLeAppEMandanoLeStatistiche() {
		ShopActivity shops = avvia();
		ShopDetail d = apri(shops, "Pizzeria Da Gennaro");
		View p = piede(d);
		p.findViewById(R.id.phone_button).performClick();
		Intent i = prossima(d);
		assertEquals(Intent.ACTION_CALL, i.getAction());
		assertEquals("tel:02 3310 4455", i.getDataString());
		p.findViewById(R.id.web_button).performClick();
		assertEquals("http://www.dagennaro.example", prossima(d).getDataString());
		p.findViewById(R.id.fb_button).performClick();
		assertEquals("http://www.facebook.com/dagennaro.example", prossima(d).getDataString());
		p.findViewById(R.id.twit_button).performClick();
		assertEquals("http://twitter.com/dagennaro_example", prossima(d).getDataString());
		for (String e : Arrays.asList("PhoneC2company_2", "WebC2company_2", "FacebookC2company_2", "TwitterC2company_2"))
			aspettaStatistica("usoapp.php?so=android&event=" + e);
		// The gps pair matches the shop's daddr in the maps link below; each network appends its
		// name after action=Waiting.
		String social = "iscrizionesocial.php?uuid=" + uuid() + "&gps=45.4790,9.1770&c2id=2&action=Waiting";
		aspettaStatistica(social + "Facebook");
		aspettaStatistica(social + "Twitter");

		p.findViewById(R.id.map_button).performClick();
		i = prossima(d);
		assertEquals("com.google.android.apps.maps", i.getComponent().getPackageName());
		// saddr is the device position and daddr is the shop, as the maps URL expects.
		assertEquals("http://maps.google.com/maps?saddr=45.4642,9.19&daddr=45.4790,9.1770", i.getDataString());

		// un negozio cliente: niente iscrizione social
		d = apri(shops, "Agenzia Viaggi Duomo");
		p = piede(d);
		p.findViewById(R.id.mail_button).performClick();
		// The mail button starts a chooser, and the SEND intent travels inside it as EXTRA_INTENT.
		Intent mail = prossima(d).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("prenotazioni@viaggiduomo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		p.findViewById(R.id.google_button).performClick();
		assertEquals("http://plus.google.com/viaggiduomo.example", prossima(d).getDataString());
		p.findViewById(R.id.pj_button).performClick();
		assertEquals("http://mylogin.placejam.mobi/", prossima(d).getDataString());
		for (String e : Arrays.asList("MailC2company_11", "GplusC2company_11", "ExternalService_pj_11"))
			aspettaStatistica("usoapp.php?so=android&event=" + e);
		// Shop 11 gets mail, Google and external-service statistics but no social subscription
		// call.
		assertFalse(server.statistiche().stream().anyMatch(s -> s.startsWith("iscrizionesocial.php") && s.contains("c2id=11")));
	}

	/** dalla lista, scansiona un link "act" che nomina un negozio */
	private ShopDetail daLink(ShopActivity shops, String link) {
		// Scanning needs the camera feature; the test then answers the scan with the SCAN_RESULT
		// extras that a QR scan returns.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shops.findViewById(R.id.scan).performClick();
		Intent scan = shadowOf(shops).getNextStartedActivity();
		shadowOf(shops).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", link).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		// A scanned link passes through LINKDispatcher, which then opens the shop page.
		LINKDispatcher dispatcher = segui(shops, LINKDispatcher.class);
		return segui(dispatcher, ShopDetail.class);
	}

	@Test
	public void unLinkCheNominaUnNegozioApreLaSuaPagina() {
		ShopActivity shops = avvia();
		lista(shops);
		ShopDetail d = caricata(daLink(shops, "http://www.deal-links.example/act?c2id=2"));
		assertEquals("Pizzeria Da Gennaro", testo(testata(d), R.id.shop_name));
		assertEquals(3, ((ViewPager) testata(d).findViewById(R.id.pager)).getAdapter().getCount());
		// lo stesso link, senza forzare il caricamento
		new ShopDetailLoader(d, d.getIntent().getStringExtra(LINKDispatcher.class.getName()), d).start(false);
	}

	@Test
	public void laBarraEIndietroChiudonoLaPaginaVersoIlBasso() {
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		list.performItemClick(riga(list, 0), 0, 0);
		// The same intent serves both pages below, one for each way of closing.
		Intent pagina = shadowOf(shops).getNextStartedActivity();

		ShopDetail d = caricata(Robolectric.buildActivity(ShopDetail.class, pagina).setup().get());
		d.findViewById(R.id.bar).performClick();
		assertTrue(d.isFinishing());
		// Closing sets push_down_in as the enter animation of the pending transition, whether by
		// bar or by back.
		assertEquals(R.anim.push_down_in, shadowOf(d).getPendingTransitionEnterAnimationResourceId());

		d = caricata(Robolectric.buildActivity(ShopDetail.class, pagina).setup().get());
		d.onBackPressed();
		assertTrue(d.isFinishing());
		assertEquals(R.anim.push_down_in, shadowOf(d).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void unNegozioCheIlServerNonDaChiudeLaPagina() {
		ShopActivity shops = avvia();
		lista(shops);
		// Shop 99 is unknown to the server, so loading never ends and the page finishes without
		// ever being read.
		ShopDetail d = daLink(shops, "http://www.deal-links.example/act?c2id=99");
		aspetta(d::isFinishing);
	}

	@Test
	public void unDispositivoCheIlServerNonConosceSiRegistraDiNuovo() throws Exception {
		ShopActivity shops = avvia();
		lista(shops);
		// The device's user is removed only after the list has loaded, so it is the detail request
		// that meets an unknown device.
		serverSenzaUtenti();

		ListView list = lista(shops);
		list.performItemClick(riga(list, 0), 0, 0);
		ShopDetail d = segui(shops, ShopDetail.class);
		SplashActivity splash = segui(d, SplashActivity.class);
		// The page hands over to the splash screen with the REGISTRA flag and closes, and the
		// splash screen registers again and returns to the list.
		assertTrue(splash.getIntent().getBooleanExtra(SplashActivity.REGISTRA, false));
		aspetta(d::isFinishing);
		segui(splash, ShopActivity.class);
		assertNotNull(server.utente(uuid()));
	}
}
