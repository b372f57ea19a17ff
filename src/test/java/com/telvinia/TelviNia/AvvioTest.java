package com.telvinia.TelviNia;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.model.Shop;

import org.junit.Test;

public class AvvioTest extends Ambiente {

	@Test
	public void primoAvvioRegistraIlDispositivoEMostraINegoziVicini() {
		ShopActivity shops = avvia();
		ListView list = shops.findViewById(R.id.shop_list);
		aspetta(() -> list.getAdapter().getCount() > 1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Shop s = (Shop) list.getAdapter().getItem(i);
			System.out.println(s.getC2name() + " " + s.getC2gps());
		}
		assertTrue(list.getAdapter().getCount() > 1);
	}
}
