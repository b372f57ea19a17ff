package com.telvinia.TelviNia;

import static com.telvinia.TelviNia.ShopActivityTest.icona;
import static com.telvinia.TelviNia.ShopActivityTest.nomi;
import static com.telvinia.TelviNia.ShopActivityTest.riga;
import static com.telvinia.TelviNia.ShopActivityTest.sfondo;
import static com.telvinia.TelviNia.ShopActivityTest.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.telvinia.TelviNia.activities.ShopActivity;

import java.util.Arrays;

import org.junit.Test;

public class AvvioTest extends Ambiente {

	@Test
	public void primoAvvioRegistraIlDispositivoEMostraINegoziViciniInOrdine() {
		ShopActivity shops = avvia();
		// A non-empty UUID read from the local database shows that registration stored the device
		// id.
		assertFalse(uuid().isEmpty());
		assertNotNull(server.utente(uuid()));

		ListView list = lista(shops);
		assertEquals(Arrays.asList("Agenzia Viaggi Duomo", "Libreria Ambrosiana", "Boutique Stile Montenapoleone",
				"Farmacia San Babila", "Caffè Brera", "Lavanderia Sarpi", "Pizzeria Da Gennaro", "Casa & Design Navigli",
				"Navigli Fitness", "Profumeria Bellini", "Alimentari Meneghini", "ElettroCasa Più"), nomi(list));
		View prima = riga(list, 0);
		assertEquals("Viaggi e Hotel", testo(prima, R.id.category));
		assertEquals("Fino al 5% di Sconto o cashback", testo(prima, R.id.discount));
		assertEquals("0 min", testo(prima, R.id.distance));
		// The nearest shop, at 0 min, expects the walking icon, while the farthest, at 18 min,
		// expects the bike icon.
		assertEquals(R.drawable.neg_omino, icona(prima, R.id.distance_icon));
		View ultima = riga(list, 11);
		assertEquals("18 min", testo(ultima, R.id.distance));
		assertEquals(R.drawable.neg_bici, icona(ultima, R.id.distance_icon));
		// nessuna carta ancora: tutti grigi
		for (int i = 0; i < 12; i++)
			assertEquals(app.getColor(R.color.gray), sfondo(riga(list, i)));
	}

	@Test
	public void gliAvviiSeguentiVannoDirettiEColoranoINegoziDelleCarte() {
		// avviaConCarte launches, gives card 21 on the server, syncs, then starts again from the
		// launcher.
		ListView list = lista(avviaConCarte("21"));
		// The server's request log must hold exactly two syncrocomplete.php calls over the whole
		// sequence, so a sync added or skipped on relaunch fails here.
		assertEquals(2, server.richieste().stream().filter(r -> r.startsWith("syncrocomplete.php")).count());
		assertEquals("Caffè Brera", nomi(list).get(4));
		// The two shops expected to carry card 21 get their own colours, while Agenzia Viaggi
		// Duomo, at index 0, stays gray.
		assertEquals(Color.parseColor("#D35400"), sfondo(riga(list, 4)));
		assertEquals("Libreria Ambrosiana", nomi(list).get(1));
		assertEquals(Color.parseColor("#7F8C8D"), sfondo(riga(list, 1)));
		assertEquals("Agenzia Viaggi Duomo", nomi(list).get(0));
		assertEquals(app.getColor(R.color.gray), sfondo(riga(list, 0)));
	}
}
