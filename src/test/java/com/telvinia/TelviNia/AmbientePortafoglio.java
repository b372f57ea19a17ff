package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.activities.PortaFoglio;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.model.ShopCardItem;
import com.telvinia.TelviNia.utils.Utility;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Il portafoglio raggiunto come fa l'app: launcher, lista dei negozi, bottone di sinistra
 */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class AmbientePortafoglio extends Ambiente {

	protected ShopActivity shops;
	protected PortaFoglio pf;
	protected Activity schermo;

	/** avvia l'app, il server da' le carte all'utente, si apre il portafoglio e lo si sincronizza */
	protected PortaFoglio portafoglio(String... carte) {
		shops = avvia();
		for (String c : carte)
			server.daiCarta(uuid(), c);
		shops.findViewById(R.id.left_menu).performClick();
		pf = segui(shops, PortaFoglio.class);
		schermo = pf;
		// Only with cards, because sincronizza waits for their images.
		if (carte.length > 0)
			sincronizza(carte);
		return pf;
	}

	/** sincronizza e aspetta le immagini delle carte, che arrivano dopo */
	protected void sincronizza(String... carte) {
		aggiorna();
		for (String c : carte)
			aspetta(() -> file(c + ".png").exists()
					&& (Utility.getCardFromDb(app, c).getmaxstamp().equals("0") || file(c + "_back.png").exists()));
	}

	protected File file(String nome) {
		// The same folder that RemoteImageCache.getIdm writes to.
		return new File(app.getFilesDir(), "Cards/" + nome);
	}

	/** l'icona di aggiornamento, fino alla fine della sincronizzazione */
	protected void aggiorna() {
		pf.findViewById(R.id.update).performClick();
		SwipeRefreshLayout s = pf.findViewById(R.id.swipe_refresh_layout);
		aspetta(() -> !s.isRefreshing());
	}

	/** la lista delle carte dello schermo (il portafoglio o la pagina di un negozio) */
	protected ListView lista() {
		return schermo.findViewById(R.id.cardslistview);
	}

	protected int posizione(String cardId) {
		ListView l = lista();
		// Before the list is loaded the adapter is null and the result is -1.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (o instanceof CardItem && ((CardItem) o).getId().equals(cardId)
					|| o instanceof ShopCardItem && ((ShopCardItem) o).getCardId().equals(cardId))
				return i;
		}
		return -1;
	}

	/** la riga della carta (o del piede, con null) */
	protected ViewGroup riga(String cardId) {
		// With null, the last adapter item, which is the footer.
		int p = cardId == null ? lista().getAdapter().getCount() - 1 : posizione(cardId);
		aspetta(() -> lista().getChildCount() > p);
		// Children exist only for laid-out rows, indexed from the first visible one. The tall
		// screen in @Config keeps every card laid out.
		return (ViewGroup) lista().getChildAt(p - lista().getFirstVisiblePosition());
	}

	/** tocca la carta: si apre e ne mostra le pagine */
	protected JazzyViewPager apri(String cardId) {
		riga(cardId).performClick();
		// l'apertura e' animata
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		JazzyViewPager vp = riga(cardId).findViewById(R.id.pager);
		aspetta(() -> vp.isShown() && vp.findViewFromObject(0) != null);
		return vp;
	}

	/** la pagina k della carta aperta */
	protected static View pagina(JazzyViewPager vp, int k) {
		// false skips the smooth scroll, so the page is there without animation time.
		vp.setCurrentItem(k, false);
		aspetta(() -> vp.findViewFromObject(k) != null);
		return vp.findViewFromObject(k);
	}

	protected static String testo(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** legge il codice disegnato: "FORMATO testo" */
	protected static String codice(ImageView v) throws Exception {
		// Works only when the drawable is a BitmapDrawable. Throws if no code is found.
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Collections.singletonMap(DecodeHintType.TRY_HARDER, true));
		return r.getBarcodeFormat() + " " + r.getText();
	}

	/** il messaggio dell'ultimo avviso mostrato */
	protected static String avviso() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** aspetta l'avviso con quel messaggio */
	protected static void avviso(String messaggio) {
		// The latest dialog may be an earlier one, so the message is checked too.
		aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& avviso().equals(messaggio));
	}

	/** la prossima schermata aperta da "da": deve essere di classe cls (non si avvia) */
	protected static Intent aperta(Activity da, Class<?> cls) {
		// Does not wait, so the activity must already have been started.
		Intent i = shadowOf(da).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	protected String userid() throws Exception {
		return server.utente(uuid()).getString("userid");
	}
}
