/*
 * Holds app-wide static settings. These are the server endpoint URLs derived from one base
 * address, broadcast action strings and mutable global state. Two enums map stored card-number
 * prefixes to barcode formats and server category ids to names and colours. Other code reads these
 * fields directly, so renaming or reordering entries changes what is sent and shown.
 */
package com.telvinia.TelviNia.utils;

import android.graphics.Color;

import com.telvinia.TelviNia.model.ColoredString;

import java.util.ArrayList;
import java.util.List;

public class Constants {

	/**
	 * Indirizzo del server: la proprieta' di sistema telvinia.server, altrimenti quello di App
	 */
	public static String LINK_ServerBase = System.getProperty("telvinia.server", "http://203.0.113.10/");

	/**
	 * These URLs are computed once when the class initialises, so a later assignment to
	 * LINK_ServerBase does not change them. Each ends in "?" so callers append key=value pairs,
	 * e.g. LINK_UsoApp + "so=android&event=...".
	 */
	public static final String LINK_UsoApp = LINK_ServerBase + "usoapp.php?";
	public static final String LINK_PromoClic = LINK_ServerBase + "promoclic.php?";
	public static final String LINK_IscrizioneSocial = LINK_ServerBase + "iscrizionesocial.php?";
	public static final String LINK_DettagliNegozio = LINK_ServerBase + "dettaglinegozio.php?";
	public static final String LINK_MarkerMappa = LINK_ServerBase + "markermappa.php?";
	public static final String LINK_Uri = LINK_ServerBase + "uri.php?";
	public static final String LINK_RegistrazioneBis = LINK_ServerBase + "registrazionebis.php?";
	public static final String LINK_AggiungiCarta = LINK_ServerBase + "aggiungicarta.php?";
	public static final String LINK_ResetCarta = LINK_ServerBase + "resetcarta.php?";
	public static final String LINK_ResetCreditiTK = LINK_ServerBase + "resetcredititk.php?";
	public static final String LINK_ResetCrediti = LINK_ServerBase + "resetcrediti.php?";
	public static final String LINK_DettagliCarta = LINK_ServerBase + "dettaglicarta.php?";
	public static final String LINK_NomeTessere = LINK_ServerBase + "nometessere.php?";
	public static final String LINK_SyncroComplete = LINK_ServerBase + "syncrocomplete.php?";
	public static final String LINK_IscriviNegozio = LINK_ServerBase + "iscrivinegozio.php?";

	public static final String RegisterBroadCastFilter = "com.telvinia.TelviNia.REGISTER";
	public static final String ShopBroadCastFilter = "com.telvinia.TelviNia.SHOP";
	public static final String addBolliniBroadCastFilter = "com.telvinia.TelviNia.ADD_BOLLINI";
	public static final String synchroBroadCastFilter = "com.telvinia.TelviNia.SYNCHRO";
	public static final String idmBroadCastFilter = "com.telvinia.TelviNia.IDM";

	public static boolean DropBoxSync = false;
	public static int ScreenHeight;
	/** id delle carte possedute dall'utente */
	public static final List<String> UserCardId = new ArrayList<String>();

	/**
	 * Tipi di numero di carta: i primi due caratteri del numero salvato, e il formato zxing del codice
	 */
	public enum CardType {
		RaccoltaBollini("$$", ""),
		CardNumberYesNo("@@", ""),
		CASHBACK("**", ""),
		CASHBACK1("*+", ""),
		QRCODE("QR", "QR_CODE"),
		CODE128EAN128("12", "CODE_128"),
		AZTEC("AZ", "AZTEC"),
		CODABAR("CB", "CODABAR"),
		CODE39("39", "CODE_39"),
		CODE93("93", "CODE_93"),
		DATAMATRIX("DM", "DATA_MATRIX"),
		EAN8("E8", "EAN_8"),
		EAN13("E3", "EAN_13"),
		ITF("IT", "ITF"),
		MAXICODE("MX", "MAXICODE"),
		PDF417("PD", "PDF_417"),
		RSS14("R4", "RSS_14"),
		RSSEXPANDED("RE", "RSS_EXPANDED"),
		UPCA("UA", "UPC_A"),
		UPCE("UE", "UPC_E"),
		UPCEANEXTENSION("UX", "UPC_EAN_EXTENSION");

		public final String first2Chars;
		public final String format;

		CardType(String first2Chars, String format) {
			this.first2Chars = first2Chars;
			this.format = format;
		}

		/**
		 * @param s nome del formato zxing o i due caratteri iniziali
		 */
		public static CardType getCardType(String s) {
			for (CardType t : values()) {
				// Matches either the two-character prefix or a non-empty format name and returns
				// the first constant in declaration order. "E3" and "EAN_13" both give EAN13,
				// while the first four constants, whose format is empty, are found only by prefix;
				// anything else gives null.
				if (t.first2Chars.equals(s) || (t.format.length() > 0 && t.format.equals(s)))
					return t;
			}
			return null;
		}
	}

	/**
	 * Categorie dei negozi: l'ordinale e' il c2typeid del server
	 */
	public enum CategoriaNegozi {
		Altro("Altro", "#7F8C8D"),
		Abbigliamento("Abbigliamento", "#8E44AD"),
		Alimentari("Alimentari", "#27AE60"),
		Ristoranti("Ristoranti e Bar", "#D35400"),
		Bellezza("Bellezza e Benessere", "#E84393"),
		Casa("Casa e Arredamento", "#A0522D"),
		Elettronica("Elettronica", "#2980B9"),
		Sport("Sport e Tempo libero", "#16A085"),
		Salute("Salute", "#C0392B"),
		Servizi("Servizi", "#2C3E50"),
		Viaggi("Viaggi e Hotel", "#F39C12"),
		Placejam_WiFi("Wi-Fi gratuito", "#00A8E8");

		public final String cat;
		public final String color;

		CategoriaNegozi(String cat, String color) {
			this.cat = cat;
			this.color = color;
		}

		public static CategoriaNegozi getCategory(int index) {
			// The valid index range is 0 to 11 for the twelve categories; outside it, such as 12
			// or -1, the result is null.
			if (index < 0 || index >= values().length)
				return null;
			return values()[index];
		}

		public static String[] getCategoryList() {
			// Names come in ordinal order, so a position in this array equals the category index.
			String[] list = new String[values().length];
			for (int i = 0; i < list.length; i++)
				list[i] = values()[i].cat;
			return list;
		}

		public static List<ColoredString> getColoredStringsList() {
			List<ColoredString> list = new ArrayList<ColoredString>();
			// Hex strings parse to opaque ARGB ints, e.g. "#27AE60" becomes 0xFF27AE60.
			for (CategoriaNegozi c : values())
				list.add(new ColoredString(c.cat, Color.parseColor(c.color)));
			return list;
		}
	}
}
