/*
 * Checks the card wallet screen, which is built from the local database and from server sync. It
 * covers cards made on the phone (barcode, photo, note, plain number), server stamp and credit
 * cards, and the app's own card. It also covers pull-to-refresh upload, offline behaviour, edit
 * and settings entry points, full-screen pages, scanner requests, the grouped-list adapter and the
 * swipe flipper. Each test seeds the inherited test server and database, calls portafoglio or
 * aggiorna to load the list, then opens cards with apri and reads their pager pages. Cards are
 * addressed by id, and riga(null) returns the footer row.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.FullScreenActivity;
import com.telvinia.TelviNia.activities.LINKDispatcher;
import com.telvinia.TelviNia.activities.SettingsActivity;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.adapters.MyExpandableAdapter;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.ui.AwesomeViewFlipper;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class PortaFoglioTest extends AmbientePortafoglio {

	@Test
	public void ilPortafoglioMostraLaCartaTelviNiaEOgniCartaPerTipo() throws Exception {
		portafoglio();
		// carte fatte sul telefono, come le salva CardEditActivity: a codice a barre (con foto e nota) e a numero
		MyDb.getInstance(app).saveUserCardFromUser("A1", "Palestra", "2027-12-31", "3366CC", "128001234567890");
		Utility.SaveImgToSdCard("A1", Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), app);
		Utility.SaveDescrToSdCard(app, "A1", "Tessera della palestra");
		MyDb.getInstance(app).saveUserCardFromUser("A2", "Biblioteca", "nessuna", "EEEEEE", "@@4455");
		server.daiCarta(uuid(), "11");
		server.daiCarta(uuid(), "21");
		// Card 11 gets 3 stamps and card 21 gets 2.50 credits; the subtitles and pages below are
		// derived from these amounts.
		server.daiBollini(uuid(), "11", 3);
		server.daiCrediti(uuid(), "21", "2.50");
		sincronizza("11", "21");

		// The row keyed -111 is the app's own card, listed even without any server card.
		assertEquals("TelviNia", testo(riga("-111"), R.id.title));
		assertEquals("E-mail: Non inserita", testo(riga("-111"), R.id.subtitle));
		JazzyViewPager vp = apri("-111");
		// The app card's first page encodes the user id as a QR code and its second page as a
		// CODE_128 barcode.
		assertEquals("QR_CODE " + userid(), codice(pagina(vp, 0).findViewById(R.id.card_img)));
		assertEquals("CODE_128 " + userid(), codice(pagina(vp, 1).findViewById(R.id.card_img)));
		// Every broadcast with this action must be limited to the app's package, so the displayed
		// code is not delivered to other apps.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("smartag.newcode.intentfilter".equals(i.getAction()))
				assertEquals(app.getPackageName(), i.getPackage()); // il codice della carta resta nell'app

		assertEquals("Hai 3 bollini su 10", testo(riga("11"), R.id.subtitle));
		vp = apri("11");
		assertEquals("Scadenza: Nessuna", testo(riga("11"), R.id.other_title));
		View p = pagina(vp, 0);
		assertEquals(11, ((android.widget.GridView) p.findViewById(R.id.gridView1)).getAdapter().getCount()); // 10 caselle e il "+"
		// The redeem view stays hidden while the card holds only 3 of 10 stamps.
		assertEquals(View.GONE, p.findViewById(R.id.riscatto).getVisibility());
		// The history page lists three rows after the three stamps given above.
		assertEquals(3, ((ListView) pagina(vp, 1).findViewById(R.id.list)).getAdapter().getCount());
		assertTrue(pagina(vp, 2).findViewById(R.id.card_img) != null);
		// A stamp card has three pages; the credit card below has four.
		assertEquals(3, vp.getAdapter().getCount());

		// Credits on their own do not count as savings, so the subtitle still shows 0.00.
		assertEquals("0.00€ Risparmiati", testo(riga("21"), R.id.subtitle));
		vp = apri("21");
		assertEquals(View.GONE, riga("11").findViewById(R.id.card_content).getVisibility()); // una carta aperta alla volta
		p = pagina(vp, 0);
		assertEquals("Hai 2.50 crediti disponibili.", testo(p, R.id.cardText));
		assertEquals(View.VISIBLE, p.findViewById(R.id.usa_crediti).getVisibility());
		ListView storia = pagina(vp, 1).findViewById(R.id.list);
		// Two history rows; the second ends with the credit of 2.50 given above.
		assertTrue(storia.getAdapter().getCount() == 2 && testo(storia.getChildAt(1), R.id.textDate).endsWith("Accredito 2.50"));
		// The credit card's QR code joins a TV prefix, the user id, C and the card id 21.
		assertEquals("QR_CODE TV" + userid() + "C21", codice(pagina(vp, 2).findViewById(R.id.card_img)));
		assertEquals(4, vp.getAdapter().getCount());

		assertEquals("0pt - 0.0€ Risparmiati", testo(riga("A1"), R.id.subtitle));
		vp = apri("A1");
		// Expected expiry is formatted with the activity's own date format, so the assertion holds
		// under any locale.
		assertEquals("Scadenza: " + android.text.format.DateFormat.getDateFormat(pf).format(
				new SimpleDateFormat("yyyy-MM-dd").parse("2027-12-31")), testo(riga("A1"), R.id.other_title));
		assertEquals("CODE_128 8001234567890", codice(pagina(vp, 0).findViewById(R.id.card_img)));
		assertTrue(pagina(vp, 1).findViewById(R.id.card_img) != null);
		assertEquals("Tessera della palestra", testo(pagina(vp, 2), R.id.cardText));

		vp = apri("A2");
		assertEquals("4455", testo(pagina(vp, 0), R.id.text_card_number));

		// ogni carta ha il suo colore, nella testata e nel contenuto
		for (String[] c : new String[][] { { "-111", "FF2500" }, { "11", "6F4E37" }, { "21", "F39C12" } })
			for (int id : new int[] { R.id.title, R.id.pager })
				assertEquals(Color.parseColor("#" + c[1]), ((GradientDrawable) ((View) riga(c[0]).findViewById(id).getParent())
						.getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void laSincronizzazionePortaLeCarteEIBolliniDelServerEMandaSuQuelleDelTelefono() {
		portafoglio();
		// Before any sync the list holds only the app card and the footer.
		assertEquals(2, lista().getCount()); // la carta TelviNia e il piede
		server.daiCarta(uuid(), "11");
		server.daiBollini(uuid(), "11", 2);
		// Images are served with a delay, so the list updates first and the image files are
		// awaited separately.
		server.setAttesaImmagini(1000);
		aggiorna();
		assertEquals("Hai 2 bollini su 10", testo(riga("11"), R.id.subtitle));
		// The front and back images of card 11 are saved as files named after the card id.
		aspetta(() -> file("11.png").exists() && file("11_back.png").exists());
		// le immagini scaricate si vedono subito: la griglia dei bollini e la foto
		JazzyViewPager vp = apri("11");
		assertTrue(pagina(vp, 0).findViewById(R.id.gridView1) != null);
		assertTrue(pagina(vp, 2).findViewById(R.id.card_img) != null);
		assertEquals(3, vp.getAdapter().getCount());

		// una carta fatta sul telefono sale con la sincronizzazione tirando giu' la lista e torna segnata come sul server
		MyDb.getInstance(app).saveUserCardFromUser("A1", "Palestra", "nessuna", "3366CC", "128001234567890");
		Utility.updateUcardVerUbckVer(app);
		SwipeRefreshLayout s = pf.findViewById(R.id.swipe_refresh_layout);
		// A downward drag from y=10 to y=400 at x=100: 390 pixels is enough for the refresh layout
		// to start refreshing.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			s.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		assertTrue(s.isRefreshing());
		// The refresh indicator stays on until the sync finishes, so the checks below only run
		// once the upload is done.
		aspetta(() -> !s.isRefreshing());
		assertTrue(server.carte(uuid()).contains("A1"));
		Cursor c = MyDb.getInstance(app).fetchCard("A1");
		c.moveToFirst();
		// After the sync the local row is flagged with the string true in the cardonserver column.
		assertEquals("true", c.getString(c.getColumnIndex("cardonserver")));
		assertEquals("Palestra", testo(riga("A1"), R.id.title));
	}

	@Test
	public void senzaReteLaListaRestaEUnaSincronizzazioneRifiutataRiportaAllaRegistrazione() throws Exception {
		portafoglio("11");
		// With the server stopped, refreshing must keep the cached list (0 stamps) and leave no
		// animation running on the update view.
		server.stop();
		aggiorna();
		assertEquals("Hai 0 bollini su 10", testo(riga("11"), R.id.subtitle));
		assertEquals(null, pf.findViewById(R.id.update).getAnimation());
		server.start(PORTA);

		// il server non riconosce il dispositivo (senza uuid): si torna alla registrazione
		MyDb.getInstance(app).REGISTRAZIONEdeleteall();
		aggiorna();
		// The splash is opened with REGISTRA set; the false default makes a missing extra fail the
		// check.
		assertTrue(aperta(pf, SplashActivity.class).getBooleanExtra(SplashActivity.REGISTRA, false));
	}

	@Test
	public void ilPiedeELaMatitaApronoLaModificaDellaCartaOLeImpostazioni() {
		portafoglio("11");
		// The footer row opens card creation with no extras at all.
		riga(null).performClick();
		assertEquals(null, aperta(pf, CardEditActivity.class).getExtras());

		apri("11");
		View matita = riga("11").findViewById(R.id.card_edit);
		assertEquals(View.VISIBLE, matita.getVisibility());
		matita.performClick();
		Intent i = aperta(pf, CardEditActivity.class);
		// Editing an existing card passes new=false and its id in c2id; the default true makes a
		// missing extra fail.
		assertEquals(false, i.getBooleanExtra("new", true));
		assertEquals("11", i.getStringExtra("c2id"));

		// On the app's own card the same pencil opens settings instead of the card editor.
		apri("-111");
		riga("-111").findViewById(R.id.card_edit).performClick();
		aperta(pf, SettingsActivity.class);
	}

	@Test
	public void ogniPaginaSiApreATuttoSchermo() throws Exception {
		portafoglio("11", "13");
		server.daiBollini(uuid(), "11", 3);
		aggiorna();

		pagina(apri("-111"), 0).findViewById(R.id.card_img).performClick();
		FullScreenActivity fs = segui(pf, FullScreenActivity.class);
		assertEquals("QR_CODE " + userid(), codice(fs.findViewById(R.id.card_img)));
		assertEquals(userid(), testo(fs.findViewById(android.R.id.content), R.id.textCode));
		assertEquals("TelviNia", testo(fs.findViewById(android.R.id.content), R.id.title));

		JazzyViewPager vp = apri("11");
		pagina(vp, 0).findViewById(R.id.grid_click_view).performClick();
		fs = segui(pf, FullScreenActivity.class);
		GridView griglia = fs.findViewById(R.id.gridView1);
		// Full screen shows only the 10 stamp boxes, without the extra "+" cell that the list grid
		// has.
		assertEquals(10, griglia.getAdapter().getCount());
		// The grid's parent is filled with card 11's colour 6F4E37 at full alpha.
		assertEquals(0xFF6F4E37, ((ColorDrawable) ((View) griglia.getParent()).getBackground()).getColor());

		pagina(vp, 1).performClick();
		fs = segui(pf, FullScreenActivity.class);
		assertEquals(3, ((ListView) fs.findViewById(R.id.list)).getAdapter().getCount());

		pagina(vp, 2).findViewById(R.id.card_img).performClick();
		fs = segui(pf, FullScreenActivity.class);
		Bitmap foto = ((BitmapDrawable) ((ImageView) fs.findViewById(R.id.card_img)).getDrawable()).getBitmap();
		// Full screen shows the saved photo, checked by comparing its width with the decoded
		// 11.png.
		assertEquals(BitmapFactory.decodeFile(file("11.png").getPath()).getWidth(), foto.getWidth());

		pagina(apri("13"), 0).findViewById(R.id.cardText).performClick();
		fs = segui(pf, FullScreenActivity.class);
		assertEquals("Chiedi alla cassa come aggiungere bollini", testo(fs.findViewById(android.R.id.content), R.id.cardText));
	}

	/** l'app Barcode Scanner risponde alla richiesta di scansione */
	private void scansione(String contenuto, String formato) {
		// Must follow a click that started the scanner for a result; otherwise no request is
		// queued and this line fails.
		Intent richiesta = shadowOf(pf).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", richiesta.getAction());
		// Delivers the scan result through the SCAN_RESULT and SCAN_RESULT_FORMAT extras that the
		// activity reads.
		shadowOf(pf).receiveResult(richiesta, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contenuto).putExtra("SCAN_RESULT_FORMAT", formato));
	}

	@Test
	public void ilPiuDeiBolliniEAggiungiCreditiChiamanoLoScanner() {
		portafoglio("11", "13", "21");
		server.daiBollini(uuid(), "11", 3);
		server.daiBollini(uuid(), "13", 5);
		aggiorna();
		pagina(apri("11"), 0);
		// Card 13 already holds 5 stamps, so its grid has five cells and no "+".
		assertEquals(5, ((GridView) pagina(apri("13"), 0).findViewById(R.id.gridView1)).getAdapter().getCount()); // piena: senza il "+"
		GridView griglia = pagina(apri("11"), 0).findViewById(R.id.gridView1);
		assertEquals(11, griglia.getAdapter().getCount());
		View piu = griglia.getChildAt(griglia.getChildCount() - 1);
		piu.performClick();
		// Without the camera feature, tapping "+" only shows an alert.
		assertEquals("Non puoi usare questa funzione su questo dispositivo.", avviso());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		piu.performClick();
		String link = "http://www.deal-links.example/act?bol=1&tk=BOL-BRERA-1";
		scansione(link, "QR_CODE");
		// A scanned link is passed to LINKDispatcher as the intent's data.
		assertEquals(link, aperta(pf, LINKDispatcher.class).getDataString());

		View aggiungi = pagina(apri("21"), 0).findViewById(R.id.add_credits);
		aggiungi.performClick();
		// A product barcode scanned from the credit card opens the card editor with the code and
		// its format.
		scansione("8001234567890", "EAN_13");
		Intent i = aperta(pf, CardEditActivity.class);
		assertEquals("8001234567890", i.getStringExtra("bar_code"));
		assertEquals("EAN_13", i.getStringExtra("format"));

		aggiungi.performClick();
		// Text with spaces and brackets is refused with an alert instead of opening anything.
		scansione("carta [senza] nome", "QR_CODE");
		assertEquals("Non ci sembra un codice valido.", avviso());
	}

	@Test
	public void laListaAGruppiMostraOgniCartaEIlFlipperScorre() {
		portafoglio("11");
		ArrayList<CardItem> carte = new ArrayList<CardItem>();
		// Count minus one skips the footer, which is the last row.
		for (int i = 0; i < lista().getAdapter().getCount() - 1; i++)
			carte.add((CardItem) lista().getAdapter().getItem(i));
		MyExpandableAdapter a = new MyExpandableAdapter(carte, carte);
		a.setInflater(pf.getLayoutInflater(), pf);
		// Group 1 is card 11, after the app card at group 0; its child view shows no expiry.
		assertEquals("Scadenza: Nessuna", testo(a.getChildView(1, 0, true, null, new ExpandableListView(pf)), R.id.other_title));

		// trascinando verso sinistra il flipper mostra la vista seguente
		AwesomeViewFlipper f = new AwesomeViewFlipper(pf);
		f.setmItems(new ArrayList<View>(Arrays.asList(new TextView(pf), new TextView(pf))));
		FrameLayout cornice = new FrameLayout(pf);
		cornice.addView(f);
		// Without a layout the flipper has no size to measure drags against, so it is given a 400
		// by 400 area.
		f.layout(0, 0, 400, 400);
		// Each row is action, x, time: a 250-pixel leftward drag over 40 ms at y=100 advances to
		// the next child.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 300, 0 }, { MotionEvent.ACTION_MOVE, 200, 20 }, { MotionEvent.ACTION_UP, 50, 40 } })
			cornice.dispatchTouchEvent(MotionEvent.obtain(0, e[2], e[0], e[1], 100, 0));
		assertEquals(1, f.getDisplayedChild());
	}
}
