/*
 * Exercises stamps and credits end to end. Links opened with a VIEW intent reach LINKDispatcher,
 * which adds stamps or credits, rejects reused, full, locked or foreign links, and opens a
 * purchase page for a locked card. Other tests redeem a full card, spend credits through a QR
 * token that the server's simulated cash desk takes, zero credits by hand both online and offline,
 * and reconnect the long-polling client. Most tests change server state with the dai helpers, call
 * aggiorna so the wallet refetches, then check both the server counts and the rendered rows.
 * setAttesaCassa is raised where the QR must stay open until the desk acts.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.activities.LINKDispatcher;
import com.telvinia.TelviNia.activities.ShopDetail;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.model.Shop;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.LongPoling;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BolliniCreditiTest extends AmbientePortafoglio {

	/** il link aperto dal telefono (VIEW) arriva a LINKDispatcher */
	private LINKDispatcher link(String link) {
		// setup runs the whole create, start and resume cycle, so the dispatcher handles the link
		// straight away.
		return Robolectric.buildActivity(LINKDispatcher.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
	}

	private static String act(String query) {
		// Links on this host count as valid; the example.com link at 554 is rejected.
		return "http://www.deal-links.example/act?" + query;
	}

	@Test
	public void unLinkDiBolliniLiAggiungeAllaCartaEAggiornaIlPortafoglio() {
		portafoglio("11");
		server.daiBollini(uuid(), "11", 1);
		// Syncing first makes the wallet already show 1 stamp, so the later subtitle shows the new
		// total: 1 + 2 = 3.
		aggiorna();
		LINKDispatcher d = link(act("bol=2&tk=BOL-BRERA-3"));
		// The dispatcher finishing is the signal that it has handled the link.
		aspetta(d::isFinishing);
		assertEquals(3, server.bollini(uuid(), "11"));
		assertEquals("Hai 3 bollini su 10", testo(riga("11"), R.id.subtitle));
	}

	@Test
	public void unLinkGiaUsatoPerUnaCartaPienaBloccataOEstraneoLoDice() {
		portafoglio("11");
		// The first use spends the token and gives 2 stamps; its reuse below must leave the count
		// at 2.
		aspetta(link(act("bol=2&tk=BOL-BRERA-3"))::isFinishing);

		LINKDispatcher d = link(act("bol=2&tk=BOL-BRERA-3"));
		avviso("Questo codice e' gia' stato usato: non puoi aggiungere questi bollini.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		aspetta(d::isFinishing);
		assertEquals(2, server.bollini(uuid(), "11"));

		// 2 + 8 = 10 fills the card (out of 10), so the next stamp link is refused.
		server.daiBollini(uuid(), "11", 8);
		link(act("bol=1&tk=BOL-BRERA-1"));
		avviso("La tua carta e' gia' piena di bollini: chiedi alla cassa di riscattarla.");

		// la carta bloccata si compra: il modulo d'acquisto con i dati dell'utente
		link(act("bol=1&tk=BOL-FITNESS-1"));
		aspetta(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.wb_webview) != null);
		WebView w = ShadowDialog.getLatestDialog().findViewById(R.id.wb_webview);
		assertEquals(server.base() + "pagina/acquista-14.html?user=" + server.utente(uuid()).optString("userid") + "&mail=&phone=",
				shadowOf(w).getLastLoadedUrl());
		assertFalse(server.carte(uuid()).contains("14"));

		link("http://www.example.com/act?bol=1&tk=BOL-BRERA-2");
		assertEquals("Non ci sembra un codice valido.", avviso());
	}

	@Test
	public void unLinkDiCreditiLiAccreditaSullaCartaCashback() {
		portafoglio("21");
		aspetta(link(act("cbk=3.50&tk=CBK-BRERA-1"))::isFinishing);
		assertEquals("3.50", server.crediti(uuid(), "21"));
		JazzyViewPager vp = apri("21");
		assertEquals("Hai 3.50 crediti disponibili.", testo(pagina(vp, 0), R.id.cardText));
		ListView storia = pagina(vp, 1).findViewById(R.id.list);
		// The history entry expected last in the list is the newest one.
		assertTrue(testo(storia.getChildAt(storia.getChildCount() - 1), R.id.textDate).endsWith("Accredito 3.50"));
	}

	private DialogFragment dialogo(FragmentActivity a) {
		// The fragment is added before its dialog exists, so the wait also requires getDialog to
		// be non-null.
		aspetta(() -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static View vista(DialogFragment f, int id) {
		return f.getDialog().findViewById(id);
	}

	@Test
	public void ilRiscattoDiUnaCartaPienaLaRiportaAZeroBollini() {
		portafoglio("11");
		server.daiBollini(uuid(), "11", 10);
		aggiorna();
		View riscatto = pagina(apri("11"), 0).findViewById(R.id.riscatto);
		assertEquals(View.VISIBLE, riscatto.getVisibility());

		// senza la spunta il bottone annulla
		riscatto.performClick();
		DialogFragment annulla = dialogo(pf);
		assertEquals("Annulla", testo(annulla.getDialog().getWindow().getDecorView(), R.id.choice));
		vista(annulla, R.id.choice).performClick();
		aspetta(() -> !annulla.isAdded());
		assertEquals(10, server.bollini(uuid(), "11"));

		riscatto.performClick();
		DialogFragment f = dialogo(pf);
		vista(f, R.id.canc_choice).performClick();
		// Ticking canc_choice turns the same button into the reset action.
		assertEquals("Cancella  bollini", testo(f.getDialog().getWindow().getDecorView(), R.id.choice));
		vista(f, R.id.choice).performClick();
		// Waits for both the server and the row subtitle, since the row updates only after the
		// reply arrives.
		aspetta(() -> server.bollini(uuid(), "11") == 0 && testo(riga("11"), R.id.subtitle).equals("Hai 0 bollini su 10"));
	}

	/** apre "Usa crediti" della carta 21 sullo schermo */
	private DialogFragment usaCrediti() {
		pagina(apri("21"), 0).findViewById(R.id.usa_crediti).performClick();
		return dialogo((FragmentActivity) schermo);
	}

	@Test
	public void allaCassaIlGettoneDelQrAzzeraICreditiEliAggiungeAiRisparmi() throws Exception {
		// A long wait keeps the pending token open until cassaPrende consumes it.
		server.setAttesaCassa(20000);
		portafoglio("21");
		// Without credits the button is hidden but still takes up its space.
		assertEquals(View.INVISIBLE, pagina(apri("21"), 0).findViewById(R.id.usa_crediti).getVisibility()); // senza crediti
		server.daiCrediti(uuid(), "21", "5.00");
		aggiorna();
		DialogFragment f = usaCrediti();
		aspetta(() -> server.tokenInAttesa() != null);
		String tk = server.tokenInAttesa();
		// The token ends with the user id, and the QR must encode exactly that token.
		assertTrue(tk.endsWith(userid()));
		assertEquals("QR_CODE " + tk, codice((ImageView) vista(f, R.id.qrimageView)));

		// cassaPrende stands for the cash desk scanning the code; the dialog then closes, credits
		// drop to 0.00 and the 5.00 is added to the savings.
		assertTrue(server.cassaPrende(tk));
		aspetta(() -> !f.isAdded());
		assertEquals("0.00", server.crediti(uuid(), "21"));
		assertEquals("5.00€ Risparmiati", testo(riga("21"), R.id.subtitle));
		JazzyViewPager vp = apri("21");
		assertEquals("Hai 0.00 crediti disponibili.", testo(pagina(vp, 0), R.id.cardText));
		ListView storia = pagina(vp, 1).findViewById(R.id.list);
		assertTrue(testo(storia.getChildAt(storia.getChildCount() - 1), R.id.textDate).endsWith("Utilizzo crediti 5.00"));
	}

	/**
	 * Returns an empty string when decoding fails, for example while the image is being replaced,
	 * so aspetta keeps polling instead of failing.
	 */
	private static String codiceLetto(ImageView v) {
		try {
			return codice(v);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void senzaCassaIlQrSiRinnovaEPoiLaFinestraSiChiudeConUnAvviso() throws Exception {
		portafoglio("21");
		server.daiCrediti(uuid(), "21", "5.00");
		aggiorna();
		DialogFragment f = usaCrediti();
		ImageView qr = (ImageView) vista(f, R.id.qrimageView);
		String primo = codice(qr);
		// il nuovo QR arriva da un altro thread: vale la prima lettura riuscita e diversa
		String[] nuovo = {""};
		aspetta(() -> !(nuovo[0] = codiceLetto(qr)).isEmpty() && !nuovo[0].equals(primo));
		assertTrue(nuovo[0].endsWith(userid()));
		// With the default short wait the server answers without the desk: the QR renews, then the
		// dialog closes with this alert and the credits stay at 5.00.
		avviso("Apri questa finestra solo quando sei vicino alla cassa.");
		assertFalse(f.isAdded());
		assertEquals("5.00", server.crediti(uuid(), "21"));
	}

	@Test
	public void unNegozioCheOggiNonPrendeICreditiLoDice() {
		portafoglio("21");
		server.daiCrediti(uuid(), "21", "5.00");
		aggiorna();
		pf.findViewById(R.id.right_menu).performClick();
		// The right button closes the wallet and returns to the shop list.
		assertTrue(pf.isFinishing());
		// la Libreria Ambrosiana prende i crediti il sabato e la domenica, la Boutique dal lunedi' al venerdi'
		boolean feriale = LocalDate.now().getDayOfWeek().getValue() <= 5;
		String nome = feriale ? "Libreria Ambrosiana" : "Boutique Stile Montenapoleone";
		ListView negozi = shops.findViewById(R.id.shop_list);
		// Only the rows on screen are scanned, and child i matches adapter item i because the list
		// shows its first rows.
		for (int i = 0; i < negozi.getChildCount(); i++) {
			if (((Shop) negozi.getItemAtPosition(i)).getC2name().equals(nome))
				negozi.performItemClick(negozi.getChildAt(i), i, i);
		}
		schermo = segui(shops, ShopDetail.class);
		// Waits until the shop page lists card 21 before opening it.
		aspetta(() -> posizione("21") >= 0);
		// il negozio risponde subito: la finestra si chiude appena aperta
		// alla Boutique la prima pagina e' la nota del negozio sulla carta, i crediti sono nella seconda
		pagina(apri("21"), feriale ? 0 : 1).findViewById(R.id.usa_crediti).performClick();
		avviso("Oggi non puoi utilizzare i tuoi crediti in questo negozio, riprova fra qualche giorno.");
		aspetta(() -> ((FragmentActivity) schermo).getSupportFragmentManager().findFragmentByTag("dialog") == null);
		assertEquals("5.00", server.crediti(uuid(), "21"));
	}

	/** "Usa crediti", la spunta e "Azzera crediti", finche' il portafoglio mostra la carta azzerata */
	private void azzera() {
		DialogFragment f = usaCrediti();
		vista(f, R.id.canc_choice).performClick();
		assertEquals("Azzera crediti", testo(f.getDialog().getWindow().getDecorView(), R.id.choice));
		vista(f, R.id.choice).performClick();
		// Waits on the adapter's card text, not on the server, because in the offline case the
		// server never changes.
		aspetta(() -> ((CardItem) lista().getAdapter().getItem(posizione("21"))).getContents().get(0).getCardDesc()
				.equals("Hai 0.00 crediti disponibili."));
	}

	@Test
	public void azzerareICreditiAManoLiTogliePureDalServerEliSommaAiRisparmi() {
		server.setAttesaCassa(20000);
		portafoglio("21");
		server.daiCrediti(uuid(), "21", "2.50");
		aggiorna();
		azzera();
		assertEquals("0.00", server.crediti(uuid(), "21"));
		assertEquals("2.50€ Risparmiati", testo(riga("21"), R.id.subtitle));

		// senza rete il telefono li azzera da se': i risparmi sono la somma dei due importi
		server.daiCrediti(uuid(), "21", "5.00");
		aggiorna();
		// With the server stopped the reset happens only on the phone; the savings add up to 2.50
		// + 5.00 = 7.50.
		server.stop();
		azzera();
		assertEquals("7.50€ Risparmiati", testo(riga("21"), R.id.subtitle));
	}

	/** il tempo passa (non quello dei messaggi ritardati): le risposte del server arrivano */
	private static void unSecondo() {
		// Uses the wall clock, not the looper clock, while aspetta keeps running the main looper
		// so that server replies are delivered.
		long fine = System.currentTimeMillis() + 1000;
		aspetta(() -> System.currentTimeMillis() > fine);
	}

	private long attese() {
		return server.richieste().stream().filter(r -> r.startsWith("resetcredititk.php")).count();
	}

	@Test
	public void laFinestraDeiCreditiChiusaToccandoFuoriNonAspettaPiuLaCassa() {
		portafoglio("21");
		server.daiCrediti(uuid(), "21", "5.00");
		aggiorna();
		// Cancelling stands for a touch outside the dialog; a second later only one
		// resetcredititk.php request must exist, so no new poll was started.
		usaCrediti().getDialog().cancel();
		unSecondo();
		assertEquals(1, attese());
	}

	@Test
	public void riconnessoIlLongPollingNonPrendeLaRispostaDellaRichiestaVecchia() {
		avvia();
		server.daiCarta(uuid(), "21");
		int[] risposte = { 0 };
		// The callback counts the replies handed to the caller.
		LongPoling lp = new LongPoling(Constants.LINK_ResetCreditiTK + "uuid=" + uuid() + "&card=21&c2id=&tk=T1", json -> risposte[0]++);
		lp.connect();
		// A pending token means the first request has reached the server before the disconnect.
		aspetta(() -> server.tokenInAttesa() != null);
		lp.disconnect();
		lp.connect();
		unSecondo();
		// Two requests reached the server, but only one reply may reach the callback: the reply to
		// the first request must be dropped.
		assertEquals(2, attese());
		assertEquals(1, risposte[0]);
	}
}
