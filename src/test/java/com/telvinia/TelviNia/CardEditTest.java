/*
 * Robolectric tests that drive CardEditActivity from the wallet footer, a shop's card list, a list
 * scan and direct intents, then check what saving left in MyDb, in the note read back by
 * Utility.LoadDescrFromSD and in the server's card list for uuid(). Small static helpers turn view
 * ids into user actions: opening the wallet, opening a new card, picking a dropdown entry by
 * title, setting the deadline through the date picker callback and pressing addToWallet. campo
 * reads one column of a stored card and catalogo reaches into the server's private catalogue so a
 * test can change a card while the form is open. Most tests call avvia first; the unknown-user
 * case deliberately builds the activity before it.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.PreferenceActivity;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.activities.ShopDetail;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.model.ShopCardItem;
import com.telvinia.TelviNia.ui.DelayAutoCompleteTextView;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;
import com.telvinia.standin.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;

/** Aggiungere e modificare una carta (issue 8) */
public class CardEditTest extends Ambiente {

	/**
	 * Clicking left_menu on the shop list opens the wallet; segui hands back the PortaFoglio that
	 * click started.
	 */
	private static PortaFoglio portafoglio(ShopActivity shops) {
		shops.findViewById(R.id.left_menu).performClick();
		return segui(shops, PortaFoglio.class);
	}

	/** il piede del portafoglio: una carta nuova */
	private static CardEditActivity nuovaCarta(PortaFoglio pf) {
		// The new-card row is taken to be the adapter's last row, so this depends on the footer
		// staying at the end of cardslistview.
		ListView l = pf.findViewById(R.id.cardslistview);
		// getView with a null convertView builds a fresh row that is not attached to the list, and
		// clicking it fires that row's own listener.
		l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).performClick();
		return segui(pf, CardEditActivity.class);
	}

	private static DelayAutoCompleteTextView nome(Activity a) {
		return a.findViewById(R.id.cardName);
	}

	/**
	 * The id must belong to a TextView or subclass, otherwise the cast throws ClassCastException.
	 */
	private static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText changes the text directly, with no key events or IME action, so only text watchers
	 * react.
	 */
	private static void scrivi(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** la voce del menu a tendina del nome che ha quel titolo, -1 se non c'e' */
	private static int voce(DelayAutoCompleteTextView v, String titolo) {
		// Before the dropdown has an adapter the loop does not run and -1 is returned; otherwise
		// the first matching position wins.
		ListAdapter ad = v.getAdapter();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			// Every adapter item is cast to CardItem, so a dropdown holding another type would
			// throw here.
			if (((CardItem) ad.getItem(i)).getTitle().equals(titolo))
				return i;
		}
		return -1;
	}

	/** il tocco sulla voce del menu a tendina */
	private static void scegli(DelayAutoCompleteTextView v, String titolo) {
		// The entry may not be listed yet, so the position is looked up again only after aspetta's
		// condition holds.
		aspetta(() -> voce(v, titolo) >= 0);
		// The listener is called directly with a null parent and view, so only the position (and
		// id 0) reach the activity.
		v.getOnItemClickListener().onItemClick(null, null, voce(v, titolo), 0);
	}

	private static void salva(CardEditActivity cea) {
		// The test takes isFinishing as the sign that the save completed.
		cea.findViewById(R.id.addToWallet).performClick();
		aspetta(cea::isFinishing);
	}

	/** la data scelta nel calendario della scadenza */
	private static void scadenza(CardEditActivity cea, int anno, int mese, int giorno) {
		// Clicking deadline is expected to show a DatePickerDialog, which is then read as the
		// latest dialog.
		cea.findViewById(R.id.deadline).performClick();
		// The date-set callback is invoked directly with DatePicker's zero-based month, so
		// scadenza(cea, 2027, 5, 30) is expected to store "2027-06-30".
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		((ShadowDatePickerDialog) Shadow.extract(d)).getOnDateSetListenerCallback().onDateSet(d.getDatePicker(), anno, mese, giorno);
	}

	/**
	 * fetchCard returns a cursor over the card row for cardID.
	 */
	private String campo(String cardID, String colonna) {
		Cursor c = MyDb.getInstance(app).fetchCard(cardID);
		// With no row, moveToFirst is false and the sentinel "assente" comes back, which the
		// locked-card test uses to show nothing was stored; a NULL column gives null from
		// getString.
		String v = c.moveToFirst() ? c.getString(c.getColumnIndex(colonna)) : "assente";
		// The cursor is closed on both paths before the value is returned.
		c.close();
		return v;
	}

	/**
	 * Rows that are not CardItem (such as the new-card footer) are skipped by the instanceof
	 * check.
	 */
	private static boolean nelPortafoglio(PortaFoglio pf, String titolo) {
		ListView l = pf.findViewById(R.id.cardslistview);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof CardItem && ((CardItem) o).getTitle().equals(titolo))
				return true;
		}
		return false;
	}

	/** la carta del catalogo del server sostitutivo, da cambiare come farebbe il negozio */
	@SuppressWarnings("unchecked")
	private JSONObject catalogo(String cardID) throws Exception {
		// Reflection reads the private "carte" map of StandInServer.
		Field f = StandInServer.class.getDeclaredField("carte");
		f.setAccessible(true);
		// Map.get returns the stored JSONObject itself, so a put on the result changes what the
		// server sends next; an unknown id gives null.
		return ((Map<String, JSONObject>) f.get(server)).get(cardID);
	}

	private static String messaggio() {
		// Throws NullPointerException when no AlertDialog has been shown yet, which is why the
		// caller at 372 checks for null first.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void unaCartaDelCatalogoCercataPerNomeFinisceNelPortafoglio() {
		ShopActivity shops = avvia();
		PortaFoglio pf = portafoglio(shops);
		CardEditActivity cea = nuovaCarta(pf);
		DelayAutoCompleteTextView nome = nome(cea);

		// quattro lettere: i nomi del catalogo che le contengono
		nome.requestFocus();
		// Four letters are typed; the main looper is then advanced one second so work posted with
		// a delay can run.
		nome.setText("Pizz");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Exactly one suggestion is expected, and it must sit at position 0.
		aspetta(() -> voce(nome, "Pizzeria Da Gennaro") == 0 && nome.getAdapter().getCount() == 1);

		// il tasto cerca
		nome.setText("bollini");
		// The search action is fired with the lowercase "bollini", and a match on "Bollini" is
		// expected, so the lookup is expected to ignore case.
		nome.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		aspetta(() -> voce(nome, "Caffè Brera Bollini") == 0 && nome.getAdapter().getCount() == 1);

		// l'elenco: tutti i nomi e "Altra Tessera"
		cea.findViewById(R.id.addCardName).performClick();
		// addCardName lists the whole catalogue: 11 entries, ten card names plus "Altra Tessera",
		// which must be last at index 10.
		aspetta(() -> nome.getAdapter().getCount() == 11);
		assertEquals(10, voce(nome, "Altra Tessera"));

		scegli(nome, "Caffè Brera Bollini");
		GridView bollini = cea.findViewById(R.id.gridView1);
		// Choosing a catalogue card must make gridView1 visible with an adapter set.
		aspetta(() -> bollini.getVisibility() == View.VISIBLE && bollini.getAdapter() != null);
		assertEquals("Caffè Brera Bollini", testo(cea, R.id.cardName));
		// A catalogue card without an expiry shows "Nessuna" in the deadline field.
		assertEquals("Nessuna", testo(cea, R.id.deadline));
		aspetta(() -> cea.findViewById(R.id.edit_front_foto).getVisibility() == View.VISIBLE);

		salva(cea);
		// The save has to reach the server list as well as the local row.
		assertTrue(server.carte(uuid()).contains("11"));
		// The expected column values are those stored for catalogue card 11; "$$0" is compared as
		// a literal.
		assertEquals("true", campo("11", "cardholder"));
		assertEquals("$$0", campo("11", "cardnumber"));
		assertEquals("6F4E37", campo("11", "cardbackground"));
		aspetta(() -> nelPortafoglio(pf, "Caffè Brera Bollini"));
	}

	@Test
	public void unNomeDelCatalogoConLeVirgoletteSiTrovaESiSceglie() throws Exception {
		// avvia comes first so the user is known before the catalogue entry is changed.
		avvia();
		// il server scrive i nomi con le entita' HTML
		catalogo("12").put("cardname", "Pizzeria &quot;Da Gennaro&quot;");
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class).setup().get();
		nome(cea).setText("Gennaro");
		nome(cea).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Both the dropdown title and the field are expected to show plain double quotes, so the
		// entities must be decoded on the way in.
		scegli(nome(cea), "Pizzeria \"Da Gennaro\"");
		aspetta(() -> cea.findViewById(R.id.gridView1).getVisibility() == View.VISIBLE);
		assertEquals("Pizzeria \"Da Gennaro\"", testo(cea, R.id.cardName));
	}

	@Test
	public void unaCartaPropriaSiSalvaConIdANumeroScadenzaENota() {
		ShopActivity shops = avvia();
		// una carta di negozio vista e lasciata prima non rende "del catalogo" la carta propria
		CardEditActivity vista = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", true).putExtra("c2id", "31")).setup().get();
		// The form is considered loaded once the card name arrives from the server.
		aspetta(() -> testo(vista, R.id.cardName).equals("Carta Amica Meneghini"));
		vista.findViewById(R.id.left_menu).performClick();

		PortaFoglio pf = portafoglio(shops);
		CardEditActivity cea = nuovaCarta(pf);
		cea.findViewById(R.id.addCardName).performClick();
		// "Altra Tessera" switches the form to a card the user names.
		scegli(nome(cea), "Altra Tessera");
		scrivi(cea, R.id.cardName, "Tessera Palestra");
		scrivi(cea, R.id.cardNumber, "12345");
		assertFalse(cea.findViewById(R.id.barcodeValue).isEnabled());
		// Month 5 is June here, because the callback is zero-based.
		scadenza(cea, 2027, 5, 30);
		scrivi(cea, R.id.note, "Armadietto 7");
		salva(cea);

		// Own cards get ids A1, A2 and so on in save order, which is why the second card below is
		// read as A2.
		assertEquals("Tessera Palestra", campo("A1", "cardname"));
		// A typed number is stored with the "@@" prefix: "12345" becomes "@@12345".
		assertEquals("@@12345", campo("A1", "cardnumber"));
		assertEquals("2027-06-30", campo("A1", "cardexpire"));
		assertEquals("Armadietto 7", Utility.LoadDescrFromSD(app, "A1"));
		assertTrue(server.carte(uuid()).contains("A1"));

		// un nome fuori catalogo e il codice letto dall'app Barcode Scanner
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		cea = nuovaCarta(pf);
		scrivi(cea, R.id.cardName, "Biblioteca Civica");
		cea.findViewById(R.id.barcodeScan).performClick();
		Intent scan = shadowOf(cea).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// receiveResult hands the activity the result directly, since no real scanner runs.
		shadowOf(cea).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "8001234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertEquals("8001234567890", testo(cea, R.id.barcodeValue));
		assertFalse(cea.findViewById(R.id.cardNumber).isEnabled());
		salva(cea);
		// The EAN_13 code is stored after an "E3" prefix: "8001234567890" becomes
		// "E38001234567890".
		assertEquals("E38001234567890", campo("A2", "cardnumber"));
		// When no deadline was picked the column stays NULL, unlike the cleared deadline at 294,
		// which stores "".
		assertNull(campo("A2", "cardexpire"));
		assertTrue(server.carte(uuid()).contains("A2"));
	}

	@Test
	public void laCartaDiUnNegozioEIlCodiceLettoDallaListaApronoLaSchedaCompilata() {
		ShopActivity shops = avvia();
		ListView negozi = shops.findViewById(R.id.shop_list);
		aspetta(() -> negozi.getAdapter().getCount() > 1);
		// The loop has no upper bound, so if the shop were missing it would fail by reading past
		// the adapter's end.
		int brera = 0;
		while (!((Shop) negozi.getAdapter().getItem(brera)).getC2name().equals("Caffè Brera"))
			brera++;
		negozi.performItemClick(null, brera, 0);
		ShopDetail sd = segui(shops, ShopDetail.class);
		ListView carte = sd.findViewById(R.id.cardslistview);
		// A one-element array lets the lambda write the position; when several rows match, the
		// last one is kept.
		int[] pos = { -1 };
		aspetta(() -> {
			for (int i = 0; carte.getAdapter() != null && i < carte.getAdapter().getCount(); i++) {
				Object o = carte.getAdapter().getItem(i);
				if (o instanceof ShopCardItem && ((ShopCardItem) o).getCardId().equals("11"))
					pos[0] = i;
			}
			return pos[0] >= 0;
		});
		// The add_card button inside a freshly built row view is clicked, not the row itself.
		carte.getAdapter().getView(pos[0], null, carte).findViewById(R.id.add_card).performClick();
		CardEditActivity cea = segui(sd, CardEditActivity.class);
		// Opening from the shop must fill the name and show the stamp grid for card 11.
		aspetta(() -> testo(cea, R.id.cardName).equals("Caffè Brera Bollini")
				&& cea.findViewById(R.id.gridView1).getVisibility() == View.VISIBLE);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The scan button on the shop list starts the scan intent from ShopActivity itself.
		shops.findViewById(R.id.scan).performClick();
		Intent scan = shadowOf(shops).getNextStartedActivity();
		shadowOf(shops).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "ABC-1234").putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
		CardEditActivity letta = segui(shops, CardEditActivity.class);
		assertEquals("ABC-1234", testo(letta, R.id.barcodeValue));
		scrivi(letta, R.id.cardName, "Tessera Letta");
		salva(letta);
		// A CODE_39 result is stored with the "39" prefix, and as the first own card in this test
		// it gets id A1.
		assertEquals("39ABC-1234", campo("A1", "cardnumber"));
	}

	@Test
	public void leModificheDiUnaCartaPossedutaSiVedonoNelPortafoglio() {
		ShopActivity shops = avvia();
		// Card A1 is seeded straight into the database with an EAN_13 number and a note, so the
		// edit screen must read them back.
		MyDb.getInstance(app).saveUserCardFromUser("A1", "Tessera Palestra", "2027-06-30", "6D6E70", "E38001234567890");
		Utility.SaveDescrToSdCard(app, "A1", "Armadietto 7");
		PortaFoglio pf = portafoglio(shops);
		ListView l = pf.findViewById(R.id.cardslistview);
		int pos = 0;
		// Rows are skipped until a CardItem with id A1 appears; with no such row this reads past
		// the adapter's end.
		while (!(l.getAdapter().getItem(pos) instanceof CardItem) || !((CardItem) l.getAdapter().getItem(pos)).getId().equals("A1"))
			pos++;
		l.getAdapter().getView(pos, null, l).findViewById(R.id.card_edit).performClick();
		CardEditActivity cea = segui(pf, CardEditActivity.class);

		assertEquals("Tessera Palestra", testo(cea, R.id.cardName));
		// The edit form shows the stored number without its "E3" prefix.
		assertEquals("8001234567890", testo(cea, R.id.barcodeValue));
		assertEquals("Armadietto 7", testo(cea, R.id.note));
		// The expected deadline text is built with the same Utility.getFormatedDate call and the
		// activity as context, so the test does not depend on the locale's format.
		assertEquals(Utility.getFormatedDate("2027-06-30", cea), testo(cea, R.id.deadline));

		scrivi(cea, R.id.cardName, "Palestra Centro");
		// deadLineCanc clears the field to an empty string.
		cea.findViewById(R.id.deadLineCanc).performClick();
		assertEquals("", testo(cea, R.id.deadline));
		scrivi(cea, R.id.note, "Armadietto 12");
		salva(cea);

		assertEquals("Palestra Centro", campo("A1", "cardname"));
		// The number is unchanged because only the name, deadline and note were edited.
		assertEquals("E38001234567890", campo("A1", "cardnumber"));
		// A cleared deadline is stored as "", not NULL.
		assertEquals("", campo("A1", "cardexpire"));
		assertEquals("Armadietto 12", Utility.LoadDescrFromSD(app, "A1"));
		aspetta(() -> nelPortafoglio(pf, "Palestra Centro"));

		// una carta con il numero vuoto (ne' numero ne' codice) si apre
		MyDb.getInstance(app).insertCard("A2", "Tessera Piscina", "true", "true", "0", "0", "0.0", "0.0", "", null, "6D6E70", "[]");
		CardEditActivity vuota = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", false).putExtra("c2id", "A2")).setup().get();
		assertEquals("Tessera Piscina", testo(vuota, R.id.cardName));
	}

	@Test
	public void ilDatabaseScriveIPuntiDatiETieneIParchiATema() {
		MyDb db = MyDb.getInstance(app);
		// The card row must exist before updateCard can change its point columns.
		db.saveUserCardFromUser("A1", "Tessera Palestra", "nessuna", "6D6E70", "@@12345");
		// The four point values are passed as strings and read back unchanged from their columns.
		db.updateCard("A1", "Tessera Palestra", null, null, "0", "nessuna", null, null, null, null, "6D6E70", "@@12345",
				"7", "9", "1.5", "3.0", "[]");
		assertEquals("7", campo("A1", "cardpoint"));
		assertEquals("9", campo("A1", "cardpointall"));
		assertEquals("1.5", campo("A1", "cardsaved"));
		assertEquals("3.0", campo("A1", "cardsavedall"));

		// One theme-park row is inserted, and fetchParchitema must return exactly that one row.
		db.insertParchitema("2026-01-01", "Parco", "Via Roma 1", "Milano", "02", "", "", "45.4", "9.1", "acqua", "");
		Cursor c = db.fetchParchitema();
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void oltreIlLimiteDiCarteIlModuloDeiContattiAlzaILimitiEAggiungeLaCarta() {
		PortaFoglio pf = portafoglio(avvia());
		// Three cards are given on the server first, so that adding card 31 runs into the user's
		// limit.
		for (String id : new String[] { "11", "12", "13" })
			server.daiCarta(uuid(), id);
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", true).putExtra("c2id", "31")).setup().get();
		aspetta(() -> testo(cea, R.id.cardName).equals("Carta Amica Meneghini"));
		scrivi(cea, R.id.cardNumber, "12345");
		scadenza(cea, 2027, 5, 30);
		scrivi(cea, R.id.note, "Punti doppi il martedi'");
		// The save is clicked without waiting for the activity to finish, since here it leads to
		// PreferenceActivity.
		cea.findViewById(R.id.addToWallet).performClick();
		// The waiting dialog is captured right after the click, before another dialog can become
		// the latest.
		Dialog attesa = ShadowDialog.getLatestDialog();
		PreferenceActivity pref = segui(cea, PreferenceActivity.class);
		aspetta(() -> !attesa.isShowing());
		// PreferenceActivity must be opened with the "mx" extra set to true.
		assertTrue(pref.getIntent().getBooleanExtra("mx", false));
		// The limits text must mention the 3 cards that can be added.
		assertTrue(testo(pref, R.id.limits).contains("aggiungere 3 carte"));
		scrivi(pref, R.id.user_mail, "mario.rossi@example.com");
		scrivi(pref, R.id.user_phone, "3331234567");
		pref.findViewById(R.id.radio_mail_btn).performClick();
		pref.findViewById(R.id.radio_phone_btn).performClick();
		pref.findViewById(R.id.salva).performClick();
		// Saving the contact data must raise the limit and then add card 31 on the server.
		aspetta(() -> server.carte(uuid()).contains("31"));
		assertEquals("mario.rossi@example.com", server.utente(uuid()).optString("usermail"));
		// The user's card limit on the server is expected to become "20".
		assertEquals("20", server.utente(uuid()).optString("usercardlimit"));
		// nel portafoglio subito, con quello che l'utente ha scritto
		aspetta(() -> nelPortafoglio(pf, "Carta Amica Meneghini"));
		// The number, deadline and note typed before the limit was hit must still be saved
		// locally.
		assertEquals("@@12345", campo("31", "cardnumber"));
		assertEquals("2027-06-30", campo("31", "cardexpire"));
		assertEquals("Punti doppi il martedi'", Utility.LoadDescrFromSD(app, "31"));
	}

	@Test
	public void lAltreRisposteDelServerGiaAggiuntaDaAcquistareUtenteSconosciuto() throws Exception {
		// utente che il server non conosce: registrazione di nuovo
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", true).putExtra("c2id", "31")).setup().get();
		Intent[] registra = new Intent[1];
		// The assignment inside the condition keeps the first started intent that is not null.
		aspetta(() -> (registra[0] = shadowOf(cea).getNextStartedActivity()) != null);
		assertEquals(SplashActivity.class.getName(), registra[0].getComponent().getClassName());
		// The started activity is SplashActivity with REGISTRA set, the registration path.
		assertTrue(registra[0].getBooleanExtra(SplashActivity.REGISTRA, false));

		avvia();
		// carta gia' aggiunta
		server.daiCarta(uuid(), "32");
		CardEditActivity gia = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", true).putExtra("c2id", "32")).setup().get();
		aspetta(() -> testo(gia, R.id.cardName).equals("Ambrosiana Libri Card"));
		gia.findViewById(R.id.addToWallet).performClick();
		Dialog salvataggio = ShadowDialog.getLatestDialog();
		// The alert must say the card is already added.
		aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null && messaggio().contains("gia' aggiunto"));
		// la carta e' nel portafoglio una volta sola
		aspetta(() -> !salvataggio.isShowing());
		Cursor c = MyDb.getInstance(app).fetchCard("32");
		// Exactly one local row for card 32, so the refusal did not create a duplicate.
		assertEquals(1, c.getCount());
		c.close();

		// carta chiusa: si compra dal link, con i dati dell'utente
		CardEditActivity chiusa = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", true).putExtra("c2id", "14")).setup().get();
		// The user id is read so the expected purchase URL can be built.
		String userid = server.utente(uuid()).getString("userid");
		aspetta(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.wb_webview) != null);
		WebView pagina = ShadowDialog.getLatestDialog().findViewById(R.id.wb_webview);
		// The purchase page URL carries the user id and empty mail and phone parameters.
		assertEquals(server.base() + "pagina/acquista-14.html?user=" + userid + "&mail=&phone=",
				shadowOf(pagina).getLastLoadedUrl());
		assertFalse(server.carte(uuid()).contains("14"));

		// carta chiusa dal negozio mentre la si aggiunge: il server la rifiuta e nel portafoglio non va
		CardEditActivity rifiutata = Robolectric.buildActivity(CardEditActivity.class,
				new Intent().putExtra("new", true).putExtra("c2id", "31")).setup().get();
		aspetta(() -> testo(rifiutata, R.id.cardName).equals("Carta Amica Meneghini"));
		// The card is locked after the form is loaded but before the save, with a buy link that
		// uses the "{base}" placeholder.
		catalogo("31").put("cardlock", true).put("cardbuylink", "{base}pagina/acquista-31.html");
		rifiutata.findViewById(R.id.addToWallet).performClick();
		Dialog attesa = ShadowDialog.getLatestDialog();
		aspetta(() -> !attesa.isShowing());
		// The refused card leaves no local row, so campo returns the "assente" sentinel.
		assertEquals("assente", campo("31", "cardname"));
	}

	@Test
	public void iControlliDelModuloFermanoIlSalvataggio() {
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class).setup().get();
		// An empty name stops the save and sets an error on the name field.
		cea.findViewById(R.id.addToWallet).performClick();
		assertEquals("Devi compilare il nome della Tessera", nome(cea).getError().toString());

		scrivi(cea, R.id.cardName, "Tessera [vip]");
		cea.findViewById(R.id.addToWallet).performClick();
		// Square brackets and the vertical bar are rejected in the name, each with the same
		// message.
		assertEquals("I caratteri seguenti non sono validi: [ o ] o |", nome(cea).getError().toString());
		scrivi(cea, R.id.cardName, "Tessera | vip");
		cea.findViewById(R.id.addToWallet).performClick();
		assertEquals("I caratteri seguenti non sono validi: [ o ] o |", nome(cea).getError().toString());

		scrivi(cea, R.id.cardName, "Tessera vip");
		scrivi(cea, R.id.barcodeValue, "12 34");
		cea.findViewById(R.id.addToWallet).performClick();
		// The barcode field also rejects spaces, which the name field does not.
		assertEquals("I caratteri seguenti non sono validi: spazio o [ o ] o |",
				((EditText) cea.findViewById(R.id.barcodeValue)).getError().toString());
		// A failed check leaves the activity open.
		assertFalse(cea.isFinishing());

		cea.findViewById(R.id.frontPhotoinfo).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		// The info icon opens an alert whose text is checked only by its opening words.
		assertTrue(messaggio().startsWith("Vogliamo che i tuoi dati siano solo tuoi"));
	}
}
