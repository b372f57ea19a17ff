/*
 * Stand-in del backend TelviNia (tutti gli indirizzi Constants.LINK_*: sincronizzazione, negozi, carte, bollini,
 * crediti, registrazione, iscrizione ai negozi, statistiche) e dell'API di geocoding di Google
 * (<telvinia.geocode>/json?address=...), che da qui non si possono raggiungere.
 * Un piccolo server HTTP (com.sun.net.httpserver del JDK) su 127.0.0.1: tiene lo stato in memoria (utenti per uuid,
 * carte possedute, bollini, crediti, iscrizioni) e calcola ogni risposta da quello e dal catalogo di seed.json
 * (negozi, carte, gettoni dei link "act", indirizzi). Serve anche le immagini che elenca (PNG segnaposto) e pagine
 * web segnaposto. I test e l'avvio lo fanno partire nel processo con start(porta) e lo fermano con stop().
 */
package com.telvinia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

	private static final String INTESTAZIONE_MOVIMENTI = "Ultimi 10 movimenti";
	private static final int MAX_MOVIMENTI = 10;
	/** dopo tanti NEW di fila la lunga attesa dei crediti risponde STOP */
	private static final int NEW_PRIMA_DI_STOP = 3;
	private static final Pattern SCADENZA = Pattern.compile("\\d{4}-\\d{2}-\\d{2}|(?i:nessuna)");
	private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

	private final JSONObject seed;
	private final Map<String, JSONObject> carte = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> negozi = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> gettoni = new HashMap<String, JSONObject>();
	private final Set<String> gettoniUsati = new HashSet<String>();
	private final Map<String, Utente> utenti = new HashMap<String, Utente>();
	private final List<String> statistiche = new ArrayList<String>();
	private final List<String> richieste = new ArrayList<String>();
	/** gettoni dei crediti presi dalla cassa, e quelli per cui un telefono sta aspettando */
	private final Set<String> presiDallaCassa = new HashSet<String>();
	private final Set<String> inAttesa = new LinkedHashSet<String>();
	private final Map<String, byte[]> immagini = new HashMap<String, byte[]>();
	private int prossimoUserid = 1001;
	private long attesaCassa = 4000;
	/** quanto tarda ogni immagine (come su una rete lenta) */
	private volatile long attesaImmagini;
	private boolean attivo;
	private HttpServer server;
	private ExecutorService esecutore;
	private String base;

	/** Stato di un utente (un telefono, per uuid) */
	private static class Utente {
		String uuid, userid;
		String mail = "null", mailadv = "null", phone = "null", phoneadv = "null", legaltime = "null";
		boolean registrato;
		int limiteRicerche, limiteCarte;
		String giornoRicerche = "";
		int ricercheOggi;
		String cardver = "0", backupver = "0";
		final Map<String, CartaUtente> carte = new LinkedHashMap<String, CartaUtente>();
		final Set<String> negozi = new LinkedHashSet<String>();
		/** NEW consecutivi della lunga attesa, per carta */
		final Map<String, Integer> nuovi = new HashMap<String, Integer>();
	}

	/** Una carta posseduta: del catalogo (id numerico) o propria dell'utente ("A<n>") */
	private static class CartaUtente {
		final String id;
		String nome = "null", sfondo = "null";
		String numero = "@@", scadenza = "null";
		String punti = "0", puntiTutti = "0", salvati = "0.0", salvatiTutti = "0.0", dati = "[]";
		int bollini, bolliniTutti;
		BigDecimal crediti = BigDecimal.ZERO, creditiUsati = BigDecimal.ZERO;
		/** bollini: la data di ognuno; cashback: i movimenti */
		final List<String> voci = new ArrayList<String>();
		/** gia' mandata al telefono in una risposta */
		boolean inviata;

		CartaUtente(String id) {
			this.id = id;
		}
	}

	public StandInServer() {
		try {
			InputStream in = StandInServer.class.getResourceAsStream("seed.json");
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			JSONArray a = seed.getJSONArray("carte");
			for (int i = 0; i < a.length(); i++)
				carte.put(a.getJSONObject(i).getString("cardID"), a.getJSONObject(i));
			a = seed.getJSONArray("negozi");
			for (int i = 0; i < a.length(); i++)
				negozi.put(a.getJSONObject(i).getString("c2id"), a.getJSONObject(i));
			a = seed.getJSONArray("token");
			for (int i = 0; i < a.length(); i++)
				gettoni.put(a.getJSONObject(i).getString("tk"), a.getJSONObject(i));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("seed.json non leggibile", e);
		}
	}

	// ------------------------------------------------------------------ API per i test e l'avvio

	/** Avvia il server su 127.0.0.1:porta (0 = una porta libera) */
	public void start(int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		esecutore = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(esecutore);
		server.createContext("/", this::gestisci);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		synchronized (this) {
			attivo = true;
		}
		server.start();
	}

	public void stop() {
		synchronized (this) {
			attivo = false;
			notifyAll();
		}
		server.stop(0);
		esecutore.shutdownNow();
	}

	/** "http://127.0.0.1:<porta>/" */
	public String base() {
		return base;
	}

	/** Quanto aspetta la lunga attesa dei crediti (LINK_ResetCreditiTK) prima di rispondere NEW */
	public synchronized void setAttesaCassa(long millisecondi) {
		attesaCassa = millisecondi;
	}

	/** Le immagini arrivano dopo tanti millisecondi */
	public void setAttesaImmagini(long millisecondi) {
		attesaImmagini = millisecondi;
	}

	/** La cassa prende il gettone dei crediti mostrato dal telefono: true se un telefono lo stava aspettando */
	public synchronized boolean cassaPrende(String tk) {
		presiDallaCassa.add(tk);
		notifyAll();
		return inAttesa.contains(tk);
	}

	/** Il gettone per cui un telefono sta aspettando la cassa adesso, o null */
	public synchronized String tokenInAttesa() {
		return inAttesa.isEmpty() ? null : inAttesa.iterator().next();
	}

	/** Le chiamate di statistica ricevute, "<nome>.php?<query come arrivata>" */
	public synchronized List<String> statistiche() {
		return new ArrayList<String>(statistiche);
	}

	/** Tutte le chiamate ricevute dal backend, "<nome>.php?<query come arrivata>" */
	public synchronized List<String> richieste() {
		return new ArrayList<String>(richieste);
	}

	/** Dà all'utente una carta del catalogo dal lato server: arriva al telefono alla prossima sincronizzazione */
	public synchronized void daiCarta(String uuid, String cardID) {
		JSONObject def = carte.get(cardID);
		if (def == null)
			throw new IllegalArgumentException("carta sconosciuta: " + cardID);
		Utente u = utenti.get(uuid);
		if (u == null)
			u = nuovoUtente(uuid);
		if (!u.carte.containsKey(cardID))
			u.carte.put(cardID, nuovaCarta(u, def));
	}

	/** Il negozio dà all'utente n bollini della sua carta a bollini (non oltre la carta piena): arrivano alla prossima sincronizzazione */
	public synchronized void daiBollini(String uuid, String cardID, int n) {
		try {
			aggiungiBollini(cartaDi(uuid, cardID), Integer.parseInt(carte.get(cardID).getString("cardmaxstamp")), n);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Il negozio accredita crediti ("2.50") sulla carta cashback dell'utente: arrivano alla prossima sincronizzazione */
	public synchronized void daiCrediti(String uuid, String cardID, String importo) {
		accredita(cartaDi(uuid, cardID), new BigDecimal(importo));
	}

	/** Gli id delle carte che l'utente possiede sul server (vuota se l'uuid e' sconosciuto) */
	public synchronized List<String> carte(String uuid) {
		Utente u = utenti.get(uuid);
		return u == null ? new ArrayList<String>() : new ArrayList<String>(u.carte.keySet());
	}

	/** I bollini della carta dell'utente, -1 se non la possiede */
	public synchronized int bollini(String uuid, String cardID) {
		CartaUtente c = cartaDi(uuid, cardID);
		return c == null ? -1 : c.bollini;
	}

	/** I crediti della carta cashback dell'utente ("2.50"), null se non la possiede */
	public synchronized String crediti(String uuid, String cardID) {
		CartaUtente c = cartaDi(uuid, cardID);
		return c == null ? null : soldi(c.crediti);
	}

	/** L'utente come lo manda la sincronizzazione (i 19 campi di "user"), null se l'uuid e' sconosciuto */
	public synchronized JSONObject utente(String uuid) {
		Utente u = utenti.get(uuid);
		try {
			return u == null ? null : utenteJson(u);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private CartaUtente cartaDi(String uuid, String cardID) {
		Utente u = utenti.get(uuid);
		return u == null ? null : u.carte.get(cardID);
	}

	// ------------------------------------------------------------------ HTTP

	private void gestisci(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (query == null)
				query = "";
			if (path.endsWith("/geocode/json")) {
				manda(ex, 200, "application/json; charset=utf-8", geocode(parametri(query)).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.contains("/img/")) {
				Thread.sleep(attesaImmagini);
				manda(ex, 200, "image/png", immagine(path.substring(path.lastIndexOf('/') + 1)));
			} else if (path.contains("/pagina/")) {
				String html = "<html><body><h1>TelviNia</h1><p>Pagina di prova: " + path.substring(path.lastIndexOf('/') + 1)
						+ "</p></body></html>";
				manda(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject r = rispondi(path.substring(path.lastIndexOf('/') + 1), query);
				if (r == null)
					manda(ex, 404, "text/plain", "sconosciuto".getBytes(StandardCharsets.UTF_8));
				else
					manda(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			manda(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void manda(HttpExchange ex, int codice, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codice, corpo.length);
		OutputStream out = ex.getResponseBody();
		out.write(corpo);
		out.close();
	}

	/** Sceglie la risposta dal nome dell'indirizzo (Constants.LINK_* = base + "<nome>.php?") */
	private synchronized JSONObject rispondi(String nome, String query) throws JSONException {
		richieste.add(nome + "?" + query);
		Map<String, String> p = parametri(query);
		switch (nome) {
		case "usoapp.php":
		case "promoclic.php":
		case "iscrizionesocial.php":
			statistiche.add(nome + "?" + query);
			return esito(p.containsKey("uuid") && utenti.get(p.get("uuid")) == null ? "ER" : "OK");
		case "syncrocomplete.php":
			return sincro(p);
		case "registrazionebis.php":
			return registrazioneBis(p, parametriConPiu(query));
		case "nometessere.php":
			return nomeTessere(p, parametri(query, "ISO-8859-1"));
		}
		Utente u = utenti.get(p.get("uuid"));
		switch (nome) {
		case "markermappa.php":
			return u == null ? obj("success", 3) : markerMappa(u, p);
		case "dettaglinegozio.php":
			if (u == null)
				return esito("ER");
			return negozi.containsKey(p.get("c2id")) ? rispostaNegozio(negozi.get(p.get("c2id"))) : esito("NO");
		case "uri.php":
			return u == null ? esito("ER") : uri(u, p);
		case "resetcarta.php":
			return u == null ? esito("ER") : resetCarta(u, p);
		case "resetcredititk.php":
			return u == null ? esito("ER") : resetCreditiTK(u, p);
		case "resetcrediti.php":
			return u == null ? esito("ER") : resetCrediti(u, p);
		case "aggiungicarta.php":
			return u == null ? esito("ER") : aggiungiCarta(u, p);
		case "dettaglicarta.php":
			return u == null ? esito("ER") : dettagliCarta(u, p);
		case "iscrivinegozio.php":
			return u == null ? esito("ER") : iscriviNegozio(u, p);
		}
		return null;
	}

	// ------------------------------------------------------------------ sincronizzazione

	/**
	 * uuid, usercardver, userbackupver, cardbk ("|id|id|"), pointbk (un record per carta, come lo scrive
	 * Sincronizzazione.getPointbkFromDb). Le carte che il telefono manda restano o diventano dell'utente; quelle che
	 * il server gli aveva gia' mandato e che il telefono non ha piu' si tolgono.
	 */
	private JSONObject sincro(Map<String, String> p) throws JSONException {
		String uuid = p.get("uuid");
		if (uuid == null || uuid.isEmpty())
			return esito("ER");
		Utente u = utenti.get(uuid);
		if (u == null)
			u = nuovoUtente(uuid);
		u.cardver = maggiore(u.cardver, p.get("usercardver"));
		u.backupver = maggiore(u.backupver, p.get("userbackupver"));

		Set<String> alTelefono = new LinkedHashSet<String>();
		for (String id : valore(p, "cardbk").split("\\|")) {
			if (!id.trim().isEmpty())
				alTelefono.add(id.trim());
		}
		for (String record : valore(p, "pointbk").split("\\|")) {
			if (!record.trim().isEmpty())
				leggiRecord(u, record, alTelefono);
		}
		for (String id : alTelefono) {
			JSONObject def = carte.get(id);
			if (!u.carte.containsKey(id) && def != null && !def.getBoolean("cardlock"))
				u.carte.put(id, nuovaCarta(u, def));
		}
		Iterator<CartaUtente> it = u.carte.values().iterator();
		while (it.hasNext()) {
			CartaUtente c = it.next();
			if (c.inviata && !alTelefono.contains(c.id))
				it.remove();
		}
		JSONObject r = esito("OK");
		aggiungiArray(r, u, alTelefono);
		return r;
	}

	/** <cardID> <holder 1/0> <onserver 1/0> <point> <pointall> <saved> <savedall> <number> [<expire> ]<DATA> */
	private void leggiRecord(Utente u, String record, Set<String> alTelefono) {
		String[] t = record.split(" ", 9);
		if (t.length < 9)
			return;
		String id = t[0];
		alTelefono.add(id);
		String resto = t[8];
		String scadenza = "null";
		int spazio = resto.indexOf(' ');
		if (spazio > 0 && SCADENZA.matcher(resto.substring(0, spazio)).matches()) {
			scadenza = resto.substring(0, spazio).equalsIgnoreCase("nessuna") ? "null" : resto.substring(0, spazio);
			resto = resto.substring(spazio + 1);
		}
		JSONObject def = carte.get(id);
		CartaUtente c = u.carte.get(id);
		if (def == null) {
			if (!id.startsWith("A"))
				return;
			// carta propria dell'utente
			if (c == null) {
				c = new CartaUtente(id);
				c.nome = id;
				c.sfondo = "6D6E70";
				u.carte.put(id, c);
			}
			if (t[2].equals("0")) {
				// non ancora sul server: DATA = "[]nome[]sfondo[]"
				String[] d = resto.split("\\[\\]");
				if (d.length > 1)
					c.nome = d[1];
				if (d.length > 2)
					c.sfondo = d[2];
				c.dati = "[]";
			} else {
				c.dati = resto;
			}
			c.scadenza = scadenza;
			datiDalTelefono(c, t);
			return;
		}
		try {
			if (c == null) {
				if (def.getBoolean("cardlock"))
					return;
				c = nuovaCarta(u, def);
				u.carte.put(id, c);
			}
			if (!scadenza.equals("null"))
				c.scadenza = scadenza;
			String tipo = def.getString("tipo");
			if (tipo.equals("numero") || tipo.equals("barcode")) {
				datiDalTelefono(c, t);
				c.dati = resto;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** punti, risparmi e numero come li tiene il telefono (carte proprie, a numero e a codice a barre) */
	private static void datiDalTelefono(CartaUtente c, String[] t) {
		c.punti = t[3];
		c.puntiTutti = t[4];
		c.salvati = t[5];
		c.salvatiTutti = t[6];
		c.numero = t[7];
	}

	/**
	 * Gli array della sincronizzazione: "user", "card" (definizioni delle carte del catalogo possedute), "usercard"
	 * (lo stato di ogni carta posseduta), "negozi" (negozi a cui l'utente e' iscritto).
	 * @param alTelefono le carte che il telefono ha mandato; null nelle risposte alle azioni (il telefono ha le sue
	 * carte proprie). Per le carte proprie che il telefono ha gia', nome e sfondo vanno come "null" (non si toccano).
	 */
	private void aggiungiArray(JSONObject r, Utente u, Set<String> alTelefono) throws JSONException {
		JSONArray card = new JSONArray();
		JSONArray usercard = new JSONArray();
		for (CartaUtente c : u.carte.values()) {
			JSONObject def = carte.get(c.id);
			if (def != null)
				card.put(definizione(def));
			boolean nota = alTelefono == null ? def == null : alTelefono.contains(c.id);
			usercard.put(cartaUtenteJson(c, def, nota));
			c.inviata = true;
		}
		r.put("user", new JSONArray().put(utenteJson(u)));
		r.put("card", card);
		r.put("usercard", usercard);
		r.put("negozi", negoziIscritti(u));
	}

	private JSONArray negoziIscritti(Utente u) throws JSONException {
		JSONArray a = new JSONArray();
		for (String id : u.negozi)
			a.put(obj("c2id", id, "c2name", negozi.get(id).getString("c2name")));
		return a;
	}

	private JSONObject utenteJson(Utente u) throws JSONException {
		BigDecimal salvati = BigDecimal.ZERO, salvatiTutti = BigDecimal.ZERO;
		for (CartaUtente c : u.carte.values()) {
			salvati = salvati.add(c.crediti);
			salvatiTutti = salvatiTutti.add(c.creditiUsati);
		}
		return obj("userid", u.userid, "usertype", u.registrato ? "registrato" : "free", "userdevice", u.uuid,
				"userc2number", String.valueOf(u.negozi.size()), "usersaved", soldi(salvati), "usersavedall", soldi(salvatiTutti),
				"usercoin", "0", "userdresearch", String.valueOf(ricercheOggi(u)),
				"userresearchlimit", String.valueOf(u.limiteRicerche), "usercardlimit", String.valueOf(u.limiteCarte),
				"usermail", u.mail, "usermailadv", u.mailadv, "userphone", u.phone, "userphoneadv", u.phoneadv,
				"usertime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "usercity", seed.getString("citta"),
				"userlegaltime", u.legaltime, "usercardver", u.cardver, "userbackupver", u.backupver);
	}

	/** userinfo[0]: i limiti e quali dati di contatto l'utente ha gia' dato */
	private static JSONObject userinfo(Utente u) throws JSONException {
		return obj("userresearchlimit", String.valueOf(u.limiteRicerche), "usercardlimit", String.valueOf(u.limiteCarte),
				"usermail", !u.mail.equals("null"), "usermailadv", u.mailadv.equals("true"),
				"userphone", !u.phone.equals("null"), "userphoneadv", u.phoneadv.equals("true"));
	}

	/** I 12 campi di "usercard" */
	private JSONObject cartaUtenteJson(CartaUtente c, JSONObject def, boolean notaAlTelefono) throws JSONException {
		String tipo = def == null ? "propria" : def.getString("tipo");
		String nome, sfondo;
		if (def == null) {
			nome = notaAlTelefono ? "null" : c.nome;
			sfondo = notaAlTelefono ? "null" : c.sfondo;
		} else {
			nome = def.getString("cardname");
			sfondo = def.getString("cardbackground");
		}
		String punti = c.punti, puntiTutti = c.puntiTutti, salvati = c.salvati, salvatiTutti = c.salvatiTutti;
		String numero = c.numero, dati = c.dati;
		if (tipo.equals("bollini")) {
			punti = String.valueOf(c.bollini);
			puntiTutti = String.valueOf(c.bolliniTutti);
			salvati = "0.0";
			salvatiTutti = "0.0";
			numero = "$$" + c.bollini;
			dati = "[]" + voci(c);
		} else if (tipo.startsWith("cashback")) {
			punti = "0";
			puntiTutti = "0";
			salvati = soldi(c.crediti);
			salvatiTutti = soldi(c.creditiUsati);
			dati = INTESTAZIONE_MOVIMENTI + "[]" + voci(c);
		}
		return obj("cardID", c.id, "cardname", nome, "cardholder", "true", "cardonserver", "true",
				"cardpoint", punti, "cardpointall", puntiTutti, "cardsaved", salvati, "cardsavedall", salvatiTutti,
				"cardnumber", numero, "cardexpire", c.scadenza, "cardbackground", sfondo, "carddata", dati);
	}

	private static String voci(CartaUtente c) {
		StringBuilder sb = new StringBuilder();
		for (String v : c.voci)
			sb.append(v).append("[]");
		return sb.toString();
	}

	/** I 12 campi della definizione di una carta del catalogo */
	private JSONObject definizione(JSONObject def) throws JSONException {
		return obj("cardID", def.getString("cardID"), "cardname", def.getString("cardname"),
				"cardc1name", def.getString("cardc1name"), "cardc1note", def.getString("cardc1note"),
				"cardmaxstamp", def.getString("cardmaxstamp"), "cardexpire", def.getString("cardexpire"),
				"carddescr", def.getString("carddescr"), "carddescrlink", conBase(def.getString("carddescrlink")),
				"cardlogolink", base + "img/" + def.getString("logo"), "cardlogohilink", base + "img/" + def.getString("logohi"),
				"cardbackground", def.getString("cardbackground"), "cardlock", String.valueOf(def.getBoolean("cardlock")));
	}

	private Utente nuovoUtente(String uuid) {
		Utente u = new Utente();
		u.uuid = uuid;
		u.userid = String.valueOf(prossimoUserid++);
		try {
			JSONObject limiti = seed.getJSONObject("limiti");
			u.limiteRicerche = limiti.getInt("ricerche");
			u.limiteCarte = limiti.getInt("carte");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		utenti.put(uuid, u);
		return u;
	}

	/** Una carta del catalogo appena data all'utente: 0 bollini; i cashback hanno un codice QR e il primo movimento */
	private CartaUtente nuovaCarta(Utente u, JSONObject def) {
		try {
			CartaUtente c = new CartaUtente(def.getString("cardID"));
			c.scadenza = def.getString("cardexpire");
			String tipo = def.getString("tipo");
			if (tipo.startsWith("cashback")) {
				c.numero = (tipo.equals("cashback") ? "**" : "*+") + "QR" + "TV" + u.userid + "C" + c.id;
				c.voci.add(oggi() + " Carta attivata");
			}
			return c;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ negozi

	/** uuid, gps, c, n, i, r, q, categ ("" | "[]_pj" | "[]<categoria>"), card ("" | "[]<cardID>") */
	private JSONObject markerMappa(Utente u, Map<String, String> p) throws JSONException {
		if (ricercheOggi(u) >= u.limiteRicerche)
			return obj("success", 2);
		u.ricercheOggi++;
		double[] centro = coordinate(p.get("c"));
		if (centro == null)
			centro = coordinate(p.get("gps"));
		int raggio = seed.getInt("raggioKm");
		List<String> categorie = elenco(p.get("categ"));
		List<String> carteFiltro = elenco(p.get("card"));
		List<JSONObject> trovati = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> distanze = new HashMap<JSONObject, Double>();
		for (JSONObject n : negozi.values()) {
			if (centro == null)
				break;
			double d = km(centro, coordinate(n.getString("c2gps")));
			if (d > raggio)
				continue;
			if (!categorie.isEmpty() && !categorie.contains(n.getString("c2external"))
					&& !categorie.contains(String.valueOf(n.getInt("c2typeid"))))
				continue;
			if (!carteFiltro.isEmpty() && Collections.disjoint(carteFiltro, carteAccettate(n)))
				continue;
			trovati.add(n);
			distanze.put(n, d);
		}
		if (trovati.isEmpty())
			return obj("success", 0, "maxdistance", raggio);
		trovati.sort((a, b) -> Double.compare(distanze.get(a), distanze.get(b)));
		JSONArray a = new JSONArray();
		for (JSONObject n : trovati)
			a.put(negozioJson(n));
		return obj("success", 1, "c2company", a);
	}

	private static List<String> elenco(String s) {
		List<String> l = new ArrayList<String>();
		if (s != null) {
			for (String x : s.split("\\[\\]")) {
				if (!x.trim().isEmpty())
					l.add(x.trim());
			}
		}
		return l;
	}

	private static List<String> carteAccettate(JSONObject n) throws JSONException {
		List<String> l = new ArrayList<String>();
		JSONArray a = n.getJSONArray("carte");
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i).getString("cardID"));
		return l;
	}

	/** Un elemento di c2company */
	private static JSONObject negozioJson(JSONObject n) throws JSONException {
		JSONArray promo = n.getJSONArray("promo");
		List<String> idPromo = new ArrayList<String>();
		for (int i = 0; i < promo.length(); i++)
			idPromo.add(promo.getJSONObject(i).getString("promoID"));
		return obj("c2id", n.getString("c2id"), "c2gps", n.getString("c2gps"), "c2typeid", String.valueOf(n.getInt("c2typeid")),
				"c2promoid", idPromo.isEmpty() ? "null" : String.join(",", idPromo), "c2external", n.getString("c2external"),
				"c2card", String.join(",", carteAccettate(n)), "c2shadow", "false", "c2name", n.getString("c2name"),
				"c2maxdiscount", n.getString("c2maxdiscount"));
	}

	/** Il dettaglio di un negozio: c2company[0], promo, c2detail[0], card (definizioni delle carte accettate) */
	private JSONObject rispostaNegozio(JSONObject n) throws JSONException {
		JSONArray promo = new JSONArray();
		JSONArray a = n.getJSONArray("promo");
		for (int i = 0; i < a.length(); i++) {
			JSONObject x = a.getJSONObject(i);
			promo.put(obj("promoID", x.getString("promoID"), "promotype", x.getString("promotype"),
					"promopriority", x.getInt("promopriority"), "promocardid", x.getString("promocardid"),
					"promoshadow", x.getBoolean("promoshadow"), "promoc2id", n.getString("c2id"),
					"promodate", x.getString("promodate"), "promoday", x.getInt("promoday"),
					"promoweekday", x.getString("promoweekday"), "promoname", x.getString("promoname"),
					"promotxt", x.getString("promotxt"), "promoimglink", base + "img/" + x.getString("img"),
					"promocliclink", conBase(x.getString("click"))));
		}
		JSONArray accettate = new JSONArray();
		JSONArray definizioni = new JSONArray();
		a = n.getJSONArray("carte");
		for (int i = 0; i < a.length(); i++) {
			JSONObject x = a.getJSONObject(i);
			accettate.put(obj("cardID", x.getString("cardID"), "carddiscount", x.getString("carddiscount"),
					"cardpoint", x.getString("cardpoint"), "cardnote", conBase(x.getString("cardnote")),
					"cardweekday", x.getString("cardweekday")));
			definizioni.put(definizione(carte.get(x.getString("cardID"))));
		}
		JSONObject dettaglio = obj("c2address", n.getString("c2address"), "c2city", n.getString("c2city"),
				"c2phone", n.getString("c2phone"), "c2web", n.getString("c2web"), "c2email", n.getString("c2email"),
				"c2fbook", n.getString("c2fbook"), "c2twitter", n.getString("c2twitter"), "c2gplus", n.getString("c2gplus"),
				"c2client", String.valueOf(n.getBoolean("c2client")), "c2card", accettate);
		return obj("result", "OK", "c2company", new JSONArray().put(negozioJson(n)), "promo", promo,
				"c2detail", new JSONArray().put(dettaglio), "card", definizioni);
	}

	/** uuid, c2id, iscrivi=true|false */
	private JSONObject iscriviNegozio(Utente u, Map<String, String> p) throws JSONException {
		String c2id = p.get("c2id");
		if (!negozi.containsKey(c2id))
			return esito("NO");
		if (u.mail.equals("null"))
			return obj("result", "ER", "userinfo", new JSONArray().put(userinfo(u)));
		boolean iscrivi = "true".equals(p.get("iscrivi"));
		if (iscrivi == u.negozi.contains(c2id))
			return esito("NO");
		if (iscrivi)
			u.negozi.add(c2id);
		else
			u.negozi.remove(c2id);
		return obj("result", "OK", "negozi", negoziIscritti(u));
	}

	// ------------------------------------------------------------------ link "act", bollini e crediti

	/** uuid, [gps], url = link http://www.deal-links.example/act?... (bol=N&tk=T, cbk=IMPORTO&tk=T, c2id=<negozio>) */
	private JSONObject uri(Utente u, Map<String, String> p) throws JSONException {
		String link = valore(p, "url");
		Map<String, String> atto = parametri(link.contains("?") ? link.substring(link.indexOf('?') + 1) : "");
		if ((atto.containsKey("bol") || atto.containsKey("cbk")) && atto.containsKey("tk"))
			return atto(u, atto);
		JSONObject n = negozi.get(atto.get("c2id"));
		return n == null ? esito("NO") : rispostaNegozio(n);
	}

	private JSONObject atto(Utente u, Map<String, String> atto) throws JSONException {
		String tk = atto.get("tk");
		JSONObject gettone = gettoni.get(tk);
		if (gettone == null || gettoniUsati.contains(tk))
			return esito("NO");
		JSONObject def = carte.get(gettone.getString("cardID"));
		String tipo = def.getString("tipo");
		boolean bol = atto.containsKey("bol");
		if (bol != tipo.equals("bollini") || (!bol && !tipo.startsWith("cashback")))
			return esito("NO");
		CartaUtente c = u.carte.get(def.getString("cardID"));
		if (c == null && def.getBoolean("cardlock"))
			return obj("result", "FRM", "cardbuylink", conBase(def.getString("cardbuylink")));
		int max = Integer.parseInt(def.getString("cardmaxstamp"));
		if (bol && c != null && c.bollini >= max)
			return esito("FUL");
		int nBollini;
		BigDecimal importo;
		try {
			nBollini = bol ? Integer.parseInt(atto.get("bol").trim()) : 0;
			importo = bol ? BigDecimal.ZERO : new BigDecimal(atto.get("cbk").trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return esito("NO");
		}
		if (c == null) {
			c = nuovaCarta(u, def);
			u.carte.put(c.id, c);
		}
		if (bol)
			aggiungiBollini(c, max, nBollini);
		else
			accredita(c, importo);
		gettoniUsati.add(tk);
		JSONObject r = esito("OK");
		aggiungiArray(r, u, null);
		return r;
	}

	private static void aggiungiBollini(CartaUtente c, int max, int n) {
		int aggiunti = Math.min(max - c.bollini, n);
		String ora = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		for (int i = 0; i < aggiunti; i++)
			c.voci.add(ora);
		c.bollini += aggiunti;
		c.bolliniTutti += aggiunti;
	}

	private static void accredita(CartaUtente c, BigDecimal importo) {
		c.crediti = c.crediti.add(importo);
		movimento(c, oggi() + " Accredito " + soldi(importo));
	}

	private static void movimento(CartaUtente c, String voce) {
		c.voci.add(voce);
		while (c.voci.size() > MAX_MOVIMENTI)
			c.voci.remove(0);
	}

	/** uuid, gps, card: bollini a 0 */
	private JSONObject resetCarta(Utente u, Map<String, String> p) throws JSONException {
		CartaUtente c = u.carte.get(p.get("card"));
		if (c == null || !carte.containsKey(c.id) || !carte.get(c.id).getString("tipo").equals("bollini"))
			return esito("NO");
		c.bollini = 0;
		c.voci.clear();
		JSONObject r = esito("OK");
		aggiungiArray(r, u, null);
		return r;
	}

	/** uuid, gps, card, c2id: azzera i crediti (il telefono li ha gia' azzerati) */
	private JSONObject resetCrediti(Utente u, Map<String, String> p) throws JSONException {
		CartaUtente c = cartaCashback(u, p.get("card"));
		if (c == null || !negozioPrendeCrediti(valore(p, "c2id"), c.id))
			return esito("NO");
		usaCrediti(c);
		JSONObject r = esito("OK");
		aggiungiArray(r, u, null);
		return r;
	}

	/**
	 * uuid, gps, card, c2id, tk: lunga attesa. Aspetta (al massimo attesaCassa) che la cassa prenda il gettone tk
	 * (cassaPrende), poi azzera i crediti: OK; attesa finita: NEW, dopo NEW_PRIMA_DI_STOP NEW di fila STOP.
	 */
	private JSONObject resetCreditiTK(Utente u, Map<String, String> p) throws JSONException {
		CartaUtente c = cartaCashback(u, p.get("card"));
		if (c == null || !negozioPrendeCrediti(valore(p, "c2id"), c.id))
			return esito("NO");
		String tk = valore(p, "tk");
		inAttesa.add(tk);
		long fine = System.currentTimeMillis() + attesaCassa;
		try {
			long resta;
			while (attivo && !presiDallaCassa.contains(tk) && (resta = fine - System.currentTimeMillis()) > 0)
				wait(resta);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			inAttesa.remove(tk);
		}
		if (presiDallaCassa.remove(tk)) {
			u.nuovi.remove(c.id);
			if (!u.carte.containsKey(c.id))
				return esito("NO");
			usaCrediti(c);
			JSONObject r = esito("OK");
			aggiungiArray(r, u, null);
			return r;
		}
		Integer n = u.nuovi.get(c.id);
		n = n == null ? 1 : n + 1;
		if (n > NEW_PRIMA_DI_STOP) {
			u.nuovi.remove(c.id);
			return esito("STOP");
		}
		u.nuovi.put(c.id, n);
		return esito("NEW");
	}

	private CartaUtente cartaCashback(Utente u, String cardID) throws JSONException {
		CartaUtente c = u.carte.get(cardID);
		JSONObject def = carte.get(cardID);
		return c == null || def == null || !def.getString("tipo").startsWith("cashback") ? null : c;
	}

	/** Il negozio accetta i crediti di quella carta (cardpoint CBACK) oggi? Senza negozio: si' */
	private boolean negozioPrendeCrediti(String c2id, String cardID) throws JSONException {
		if (c2id.isEmpty())
			return true;
		JSONObject n = negozi.get(c2id);
		if (n == null)
			return false;
		JSONArray a = n.getJSONArray("carte");
		for (int i = 0; i < a.length(); i++) {
			JSONObject x = a.getJSONObject(i);
			if (x.getString("cardID").equals(cardID) && x.getString("cardpoint").contains("CBACK")) {
				String giorni = x.getString("cardweekday");
				return giorni.equals("null") || giorni.charAt(LocalDate.now().getDayOfWeek().getValue() - 1) == '1';
			}
		}
		return false;
	}

	private static void usaCrediti(CartaUtente c) {
		BigDecimal importo = c.crediti;
		c.creditiUsati = c.creditiUsati.add(importo);
		c.crediti = BigDecimal.ZERO;
		movimento(c, oggi() + " Utilizzo crediti " + soldi(importo));
	}

	// ------------------------------------------------------------------ carte

	/** uuid, card */
	private JSONObject aggiungiCarta(Utente u, Map<String, String> p) throws JSONException {
		JSONObject def = carte.get(p.get("card"));
		if (def == null || u.carte.containsKey(def.getString("cardID")))
			return esito("NO");
		if (def.getBoolean("cardlock"))
			return obj("result", "FRM", "cardbuylink", conBase(def.getString("cardbuylink")));
		int possedute = 0;
		for (String id : u.carte.keySet()) {
			if (carte.containsKey(id))
				possedute++;
		}
		if (possedute >= u.limiteCarte)
			return obj("result", "MX", "userinfo", new JSONArray().put(userinfo(u)));
		u.carte.put(def.getString("cardID"), nuovaCarta(u, def));
		return esito("OK");
	}

	/** uuid, card */
	private JSONObject dettagliCarta(Utente u, Map<String, String> p) throws JSONException {
		JSONObject def = carte.get(p.get("card"));
		if (def == null)
			return esito("NO");
		if (def.getBoolean("cardlock") && !u.carte.containsKey(def.getString("cardID")))
			return obj("result", "FRM", "cardbuylink", conBase(def.getString("cardbuylink")));
		return obj("result", "OK", "card", new JSONArray().put(definizione(def)));
	}

	/** uuid, n (nome, ISO-8859-1), tk: le carte del catalogo il cui nome contiene n */
	private JSONObject nomeTessere(Map<String, String> p, Map<String, String> pIso) throws JSONException {
		if (utenti.get(p.get("uuid")) == null)
			return esito("ER");
		String n = valore(pIso, "n").trim().toLowerCase();
		JSONArray a = new JSONArray();
		for (JSONObject def : carte.values()) {
			if (def.getString("cardname").toLowerCase().contains(n))
				a.put(obj("cardID", def.getString("cardID"), "cardname", def.getString("cardname"),
						"cardcountry", def.getString("cardcountry")));
		}
		return obj("result", "OK", "card", a);
	}

	// ------------------------------------------------------------------ registrazione

	/**
	 * uuid, mail, mailadv, cell, celladv (mandati senza codifica: il "+" resta "+"). Registra i contatti e alza i
	 * limiti: OK (+ user); mail mancante o malformata: MAIL; uuid sconosciuto: ER.
	 */
	private JSONObject registrazioneBis(Map<String, String> p, Map<String, String> grezzi) throws JSONException {
		Utente u = utenti.get(p.get("uuid"));
		if (u == null)
			return esito("ER");
		String mail = valore(grezzi, "mail").trim();
		if (mail.isEmpty() ? u.mail.equals("null") : !MAIL.matcher(mail).matches())
			return esito("MAIL");
		if (!mail.isEmpty())
			u.mail = mail;
		if (!valore(grezzi, "mailadv").isEmpty())
			u.mailadv = valore(grezzi, "mailadv");
		if (!valore(grezzi, "cell").trim().isEmpty())
			u.phone = valore(grezzi, "cell").trim();
		if (!valore(grezzi, "celladv").isEmpty())
			u.phoneadv = valore(grezzi, "celladv");
		if (!u.registrato) {
			JSONObject limiti = seed.getJSONObject("limiti");
			u.registrato = true;
			u.legaltime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			u.limiteRicerche = Math.max(u.limiteRicerche, limiti.getInt("ricercheRegistrato"));
			u.limiteCarte = Math.max(u.limiteCarte, limiti.getInt("carteRegistrato"));
		}
		return obj("result", "OK", "user", new JSONArray().put(utenteJson(u)));
	}

	// ------------------------------------------------------------------ geocoding (Google)

	/** address=...: gli indirizzi del seed che lo contengono fra le chiavi, o il cui testo comincia come l'indirizzo */
	private JSONObject geocode(Map<String, String> p) throws JSONException {
		String q = normalizza(valore(p, "address"));
		JSONArray risultati = new JSONArray();
		JSONArray a = seed.getJSONArray("indirizzi");
		for (int i = 0; i < a.length(); i++) {
			JSONObject x = a.getJSONObject(i);
			boolean parziale = x.getBoolean("partial_match");
			boolean trovato = false;
			JSONArray chiavi = x.getJSONArray("chiavi");
			for (int j = 0; j < chiavi.length(); j++)
				trovato |= chiavi.getString(j).equals(q);
			if (!trovato && !parziale && q.length() >= 3)
				trovato = normalizza(x.getString("formatted_address")).startsWith(q);
			if (!trovato)
				continue;
			JSONObject r = obj("formatted_address", x.getString("formatted_address"),
					"geometry", obj("location", obj("lat", x.getDouble("lat"), "lng", x.getDouble("lng")),
							"location_type", x.getString("location_type")));
			if (parziale)
				r.put("partial_match", true);
			risultati.put(r);
		}
		return obj("results", risultati, "status", risultati.length() == 0 ? "ZERO_RESULTS" : "OK");
	}

	private static String normalizza(String s) {
		return s.toLowerCase().replaceAll("[,.;]", " ").replaceAll("\\s+", " ").trim();
	}

	// ------------------------------------------------------------------ immagini segnaposto

	/** Un PNG di colore pieno: lo sfondo della carta per le sue immagini, altrimenti un colore dal nome */
	private synchronized byte[] immagine(String nome) throws IOException, JSONException {
		byte[] b = immagini.get(nome);
		if (b == null) {
			int colore = 0x808080 | (nome.hashCode() & 0x7F7F7F);
			for (JSONObject def : carte.values()) {
				if (nome.equals(def.getString("logo")) || nome.equals(def.getString("logohi")))
					colore = Integer.parseInt(def.getString("cardbackground"), 16);
			}
			BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 200; x++) {
				for (int y = 0; y < 200; y++)
					img.setRGB(x, y, colore);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			b = out.toByteArray();
			immagini.put(nome, b);
		}
		return b;
	}

	// ------------------------------------------------------------------ utilita'

	private static JSONObject esito(String result) throws JSONException {
		return obj("result", result);
	}

	private static JSONObject obj(Object... chiaviValori) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < chiaviValori.length; i += 2)
			o.put((String) chiaviValori[i], chiaviValori[i + 1]);
		return o;
	}

	private String conBase(String s) {
		return s.replace("{base}", base);
	}

	private static String valore(Map<String, String> p, String chiave) {
		String v = p.get(chiave);
		return v == null ? "" : v;
	}

	private static Map<String, String> parametri(String query) {
		return parametri(query, "UTF-8");
	}

	private static Map<String, String> parametri(String query, String charset) {
		Map<String, String> p = new HashMap<String, String>();
		for (String coppia : query.split("&")) {
			if (coppia.isEmpty())
				continue;
			int uguale = coppia.indexOf('=');
			String k = uguale < 0 ? coppia : coppia.substring(0, uguale);
			String v = uguale < 0 ? "" : coppia.substring(uguale + 1);
			p.put(decodifica(k, charset), decodifica(v, charset));
		}
		return p;
	}

	/** Per i parametri che il telefono manda senza codifica: il "+" resta "+" */
	private static Map<String, String> parametriConPiu(String query) {
		return parametri(query.replace("+", "%2B"));
	}

	private static String decodifica(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	private static double[] coordinate(String gps) {
		if (gps == null)
			return null;
		String[] c = gps.split(",");
		try {
			return c.length == 2 ? new double[] { Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** distanza in km fra due punti {lat, lng} */
	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private static int ricercheOggi(Utente u) {
		if (!u.giornoRicerche.equals(oggi())) {
			u.giornoRicerche = oggi();
			u.ricercheOggi = 0;
		}
		return u.ricercheOggi;
	}

	private static String maggiore(String a, String b) {
		try {
			return Long.parseLong(b.trim()) > Long.parseLong(a.trim()) ? b.trim() : a;
		} catch (NullPointerException | NumberFormatException e) {
			return a;
		}
	}

	private static String oggi() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String soldi(BigDecimal a) {
		return a.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
