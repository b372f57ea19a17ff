package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;

import java.text.SimpleDateFormat;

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
		server.daiBollini(uuid(), "11", 3);
		server.daiCrediti(uuid(), "21", "2.50");
		sincronizza("11", "21");

		assertEquals("TelviNia", testo(riga("-111"), R.id.title));
		assertEquals("E-mail: Non inserita", testo(riga("-111"), R.id.subtitle));
		JazzyViewPager vp = apri("-111");
		assertEquals("QR_CODE " + userid(), codice(pagina(vp, 0).findViewById(R.id.card_img)));
		assertEquals("CODE_128 " + userid(), codice(pagina(vp, 1).findViewById(R.id.card_img)));

		assertEquals("Hai 3 bollini su 10", testo(riga("11"), R.id.subtitle));
		vp = apri("11");
		assertEquals("Scadenza: Nessuna", testo(riga("11"), R.id.other_title));
		View p = pagina(vp, 0);
		assertEquals(11, ((android.widget.GridView) p.findViewById(R.id.gridView1)).getAdapter().getCount()); // 10 caselle e il "+"
		assertEquals(View.GONE, p.findViewById(R.id.riscatto).getVisibility());
		assertEquals(3, ((ListView) pagina(vp, 1).findViewById(R.id.list)).getAdapter().getCount());
		assertTrue(pagina(vp, 2).findViewById(R.id.card_img) != null);
		assertEquals(3, vp.getAdapter().getCount());

		assertEquals("0.00€ Risparmiati", testo(riga("21"), R.id.subtitle));
		vp = apri("21");
		assertEquals(View.GONE, riga("11").findViewById(R.id.card_content).getVisibility()); // una carta aperta alla volta
		p = pagina(vp, 0);
		assertEquals("Hai 2.50 crediti disponibili.", testo(p, R.id.cardText));
		assertEquals(View.VISIBLE, p.findViewById(R.id.usa_crediti).getVisibility());
		ListView storia = pagina(vp, 1).findViewById(R.id.list);
		assertTrue(storia.getAdapter().getCount() == 2 && testo(storia.getChildAt(1), R.id.textDate).endsWith("Accredito 2.50"));
		assertEquals("QR_CODE TV" + userid() + "C21", codice(pagina(vp, 2).findViewById(R.id.card_img)));
		assertEquals(4, vp.getAdapter().getCount());

		assertEquals("0pt - 0.0€ Risparmiati", testo(riga("A1"), R.id.subtitle));
		vp = apri("A1");
		assertEquals("Scadenza: " + android.text.format.DateFormat.getDateFormat(pf).format(
				new SimpleDateFormat("yyyy-MM-dd").parse("2027-12-31")), testo(riga("A1"), R.id.other_title));
		assertEquals("CODE_128 8001234567890", codice(pagina(vp, 0).findViewById(R.id.card_img)));
		assertTrue(pagina(vp, 1).findViewById(R.id.card_img) != null);
		assertEquals("Tessera della palestra", testo(pagina(vp, 2), R.id.cardText));

		vp = apri("A2");
		assertEquals("4455", testo(pagina(vp, 0), R.id.text_card_number));
	}
}
