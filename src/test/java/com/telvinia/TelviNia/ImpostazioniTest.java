/*
 * Robolectric tests of the settings screen reached from the wallet, tag writing on NFC discovery,
 * Dropbox copies of card photos, and contact data refused by the server. Static switches on
 * DropboxAPI, Constants, NFCManager, SmartTag and ShadowNfcAdapter are reset before and after
 * every test, because each one would otherwise carry over into other tests. One ShopActivity per
 * test, kept in shops, leads to the wallet; tocca opens or closes a card row, and avvicina
 * delivers a mock tag through the pending intent the wallet registered. File helpers compare the
 * app's Cards folder with the Dropbox app folder byte for byte.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.client2.DropboxAPI;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renbevex.smarttag.SmartTag;
import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.PreferenceActivity;
import com.telvinia.TelviNia.activities.SettingsActivity;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.NFCManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: impostazioni, SmartTag NFC, copia delle foto delle carte su Dropbox */
public class ImpostazioniTest extends Ambiente {

	/** stato statico che resterebbe agli altri test */
	@Before
	@After
	public void azzera() {
		// Unlinks any Dropbox account, then puts every static switch back to its default.
		new DropboxAPI(app).unlink();
		DropboxAPI.annulla = false;
		DropboxAPI.cadeDopo = -1;
		Constants.DropBoxSync = false;
		NFCManager.MODEL = 0;
		SmartTag.written.clear();
		ShadowNfcAdapter.setNfcHardwareExists(false);
	}

	/**
	 * NFC must be reported both by the adapter shadow and as a system feature.
	 */
	private void conNfc() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * Advances the main looper by one second so posted and delayed work runs.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Created on first use, so every portafoglio call in a test goes through the same ShopActivity
	 * and avvia runs at most once.
	 */
	private ShopActivity shops;

	/** dalla lista dei negozi al portafoglio (left_menu) */
	private PortaFoglio portafoglio() {
		if (shops == null)
			shops = avvia();
		shops.findViewById(R.id.left_menu).performClick();
		return segui(shops, PortaFoglio.class);
	}

	/** tocca la testata della carta in posizione pos: si apre o si chiude */
	private static View tocca(PortaFoglio pf, int pos) {
		ListView list = pf.findViewById(R.id.cardslistview);
		// getChildAt counts laid-out children, so the test waits for more children than pos + 1
		// before taking the row.
		aspetta(() -> list.getChildCount() > pos + 1);
		View riga = list.getChildAt(pos);
		riga.performClick();
		idle();
		return riga;
	}

	/** dall'icona di modifica della carta TelviNia (solo con App.DEBUG) */
	private static SettingsActivity impostazioni(PortaFoglio pf) {
		// Opening the first card must show its card_edit icon before it is clicked.
		View modifica = tocca(pf, 0).findViewById(R.id.card_edit);
		assertEquals(View.VISIBLE, modifica.getVisibility());
		modifica.performClick();
		return segui(pf, SettingsActivity.class);
	}

	private static String messaggio() {
		// Returns null when no toast exists; otherwise reads the text of the custom toast view's
		// R.id.text.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	// ------------------------------------------------------------------ impostazioni

	@Test
	public void leImpostazioniScelgonoIlModelloDelTagEAccendonoESpengonoDropbox() {
		SettingsActivity s = impostazioni(portafoglio());
		ListView righe = s.getListView();
		// Row 0 opens the dialog for picking the tag model.
		righe.performItemClick(null, 0, 0);
		AlertDialog modelli = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, modelli.getListView().getAdapter().getCount());
		// Choosing the second of the two models sets NFCManager.MODEL to 1.
		shadowOf(modelli).clickOnItem(1);
		assertEquals(1, NFCManager.MODEL);

		// l'utente annulla l'accesso a Dropbox: resta spento
		DropboxAPI.annulla = true;
		righe.performItemClick(null, 1, 1);
		assertEquals("Dropbox: Sync OFF", s.getListAdapter().getItem(1));
		assertFalse(Constants.DropBoxSync);
		DropboxAPI.annulla = false;

		righe.performItemClick(null, 1, 1);
		assertEquals("Dropbox: Sync ON", s.getListAdapter().getItem(1));
		assertTrue(Constants.DropBoxSync);
		// Turning sync on also leaves the account linked; turning it off at 787 unlinks it.
		assertTrue(new DropboxAPI(app).isLinked());

		righe.performItemClick(null, 1, 1);
		assertEquals("Dropbox: Sync OFF", s.getListAdapter().getItem(1));
		assertFalse(Constants.DropBoxSync);
		assertFalse(new DropboxAPI(app).isLinked());
	}

	// ------------------------------------------------------------------ NFC

	/** una tag avvicinata: il sistema la consegna con l'intent della foreground dispatch (onNewIntent) */
	private static void avvicina(PortaFoglio pf, byte[] id, int[] tecnologie) {
		// One null Bundle per technology, with a zero service handle.
		Tag tag = Tag.createMockTag(id, tecnologie, new Bundle[tecnologie.length], 0L);
		// The pending intent is the one the wallet registered for foreground dispatch; its saved
		// intent is copied and completed with the tag.
		PendingIntent pi = shadowOf(NfcAdapter.getDefaultAdapter(pf)).getIntent();
		Intent i = new Intent(shadowOf(pi).getSavedIntent()).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag);
		// The intent is delivered through onNewIntent, as a discovered tag would be.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(pf, i);
	}

	private static String leggiQr(Bitmap b) throws Exception {
		// The pixels are read row by row into one ARGB array for the zxing reader.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	/**
	 * The message shown when no opened card has a code to write.
	 */
	private static final String NESSUN_CODICE = "Apri una carta con un codice per mostrarlo sul tag";

	/** con la grafica vera: l'immagine del tag si rilegge come QR */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void laCartaTelviniaApertaScriveIlSuoCodiceSulTagAllaMisuraDelModello() throws Exception {
		conNfc();
		// Model 1 decides the image size checked below.
		NFCManager.MODEL = 1;
		PortaFoglio pf = portafoglio();
		tocca(pf, 0);
		avvicina(pf, new byte[] { 1, 2, 3, 4 }, new int[] { 1 }); // NfcA
		// The test takes the success toast as the sign that writing ended.
		aspetta(() -> "Codice scritto sul tag".equals(messaggio()));
		// The image is stored under the tag id in hex: bytes 1, 2, 3, 4 give "01020304".
		Bitmap img = SmartTag.written.get("01020304");
		assertEquals(200, img.getWidth());
		assertEquals(96, img.getHeight());
		// The QR code on the tag must contain the user's id.
		assertEquals(server.utente(uuid()).getString("userid"), leggiQr(img));

		// una tag che non e' uno SmartTag (senza NfcA)
		avvicina(pf, new byte[] { 9 }, new int[] { 2 }); // solo NfcB
		aspetta(() -> messaggio().startsWith("Scrittura sul tag non riuscita"));

		// chiusa la carta il codice non e' piu' armato
		tocca(pf, 0);
		avvicina(pf, new byte[] { 5 }, new int[] { 1 });
		aspetta(() -> NESSUN_CODICE.equals(messaggio()));
		// Only the first tag was written.
		assertEquals(1, SmartTag.written.size());
	}

	@Test
	public void iCodiciQrDelleAltreCarteNonVannoAlTag() {
		conNfc();
		PortaFoglio pf = portafoglio();
		server.daiCarta(uuid(), "21");
		// update is clicked so card 21 from the server appears in the list, at position 1.
		pf.findViewById(R.id.update).performClick();
		tocca(pf, 1);
		avvicina(pf, new byte[] { 6 }, new int[] { 1 });
		aspetta(() -> NESSUN_CODICE.equals(messaggio()));
		// That card's QR code never reaches the tag.
		assertTrue(SmartTag.written.isEmpty());
	}

	@Test
	public void senzaNfcLaCartaApertaDiceSoloCheNonCE() {
		PortaFoglio pf = portafoglio();
		tocca(pf, 0);
		// Opening a card without NFC only shows this toast and leaves the wallet open.
		assertEquals("NFC non disponibile su questo dispositivo", messaggio());
		assertFalse(pf.isFinishing());
	}

	// ------------------------------------------------------------------ Dropbox

	private File inDropbox(String nome) {
		return new File(new DropboxAPI(app).getAppFolder(), nome);
	}

	private File sulTelefono(String nome) {
		return new File(new File(app.getFilesDir(), "Cards"), nome);
	}

	private static byte[] leggi(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void conDropboxLeFotoDelleCarteHannoUnaCopiaCheTornaAlTelefono() throws Exception {
		// senza Dropbox collegato le immagini scaricate restano solo sul telefono
		PortaFoglio pf = portafoglio();
		server.daiCarta(uuid(), "11");
		pf.findViewById(R.id.update).performClick();
		// The downloaded image lands on the phone but not in the app folder while Dropbox is not
		// linked.
		aspetta(() -> sulTelefono("11.png").isFile());
		assertFalse(inDropbox("11.png").exists());

		// Row 1 turns Dropbox sync on; annulla was cleared by azzera, so linking goes through.
		impostazioni(pf).getListView().performItemClick(null, 1, 1);

		// la nuova foto del fronte salvata dalla modifica della carta va su Dropbox, il retro non cambiato no
		tocca(pf, 1).findViewById(R.id.card_edit).performClick();
		CardEditActivity ce = segui(pf, CardEditActivity.class);
		ce.findViewById(R.id.edit_front_foto).performClick();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The pick result is handed over directly as PNG bytes of a 160x100 image, with no camera
		// involved.
		shadowOf(ce).receiveResult(shadowOf(ce).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("raw_bytes", png.toByteArray()));
		aspetta(() -> ce.findViewById(R.id.edit_front_foto).getVisibility() == View.VISIBLE);
		ce.findViewById(R.id.addToWallet).performClick();
		aspetta(ce::isFinishing);
		// The new front is copied byte for byte, while the back, not changed, is not copied at
		// this point.
		assertArrayEquals(leggi(sulTelefono("11.png")), leggi(inDropbox("11.png")));
		assertFalse(inDropbox("11_back.png").exists());

		// le immagini scaricate di una carta nuova arrivano su Dropbox
		server.daiCarta(uuid(), "12");
		pf.findViewById(R.id.update).performClick();
		// A new card's downloaded front and back both reach Dropbox.
		aspetta(() -> inDropbox("12.png").isFile() && inDropbox("12_back.png").isFile());
		assertArrayEquals(leggi(sulTelefono("12.png")), leggi(inDropbox("12.png")));
		// e la sincronizzazione copia anche il retro che era sul telefono da prima di Dropbox
		assertArrayEquals(leggi(sulTelefono("11_back.png")), leggi(inDropbox("11_back.png")));

		// la foto che manca sul telefono torna alla prossima apertura del portafoglio, anche dopo una copia interrotta
		assertTrue(sulTelefono("12.png").delete());
		// cadeDopo is set to 10 while the wallet closes and reopens, then back to -1 for the next
		// reopen.
		DropboxAPI.cadeDopo = 10;
		pf.findViewById(R.id.right_menu).performClick();
		pf = portafoglio();
		DropboxAPI.cadeDopo = -1;
		pf.findViewById(R.id.right_menu).performClick();
		assertTrue(pf.isFinishing());
		pf = portafoglio();
		// After a normal reopen the deleted front is back, equal to the Dropbox copy.
		assertArrayEquals(leggi(inDropbox("12.png")), leggi(sulTelefono("12.png")));

		// una carta che non si possiede piu': la sincronizzazione ne toglie le foto anche da Dropbox
		MyDb.getInstance(app).updateCard("12", "false", "true");
		pf.findViewById(R.id.update).performClick();
		aspetta(() -> !inDropbox("12.png").exists() && !inDropbox("12_back.png").exists());
		assertFalse(sulTelefono("12.png").exists());
		// Card 11's copy stays, so removal is limited to the card that was dropped.
		assertTrue(inDropbox("11.png").isFile());
	}

	// ------------------------------------------------------------------ dati di contatto

	@Test
	public void laMailRifiutataDalServerRestaDaCorreggereEIlTelefonoArrivaComeScritto() {
		avvia();
		PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class,
				new Intent().putExtra(PreferenceActivity.MX, true).putExtra("cardID", "31")).setup().get();
		EditText mail = pref.findViewById(R.id.user_mail);
		// "example.c" is typed as the address the server refuses.
		mail.setText("mario.rossi@example.c");
		((EditText) pref.findViewById(R.id.user_phone)).setText("+39 333 1234567");
		pref.findViewById(R.id.radio_mail_btn).performClick();
		pref.findViewById(R.id.radio_phone_btn).performClick();
		pref.findViewById(R.id.salva).performClick();
		// The error shows up only after the server replies, and the form stays open.
		aspetta(() -> mail.getError() != null);
		assertEquals("Indirizzo mail non corretto.", mail.getError().toString());
		assertFalse(pref.isFinishing());

		mail.setText("mario.rossi@example.com");
		pref.findViewById(R.id.salva).performClick();
		aspetta(pref::isFinishing);
		// The phone number reaches the server exactly as typed, with the plus and the spaces.
		assertEquals("+39 333 1234567", server.utente(uuid()).optString("userphone"));
	}
}
