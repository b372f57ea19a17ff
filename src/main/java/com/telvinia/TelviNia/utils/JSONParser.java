package com.telvinia.TelviNia.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Richieste GET al server: la risposta JSON, null in caso di errore
 */
public class JSONParser {

	private static final int TIMEOUT = 15000;

	public JSONParser() {
	}

	/**
	 * @param url indirizzo della richiesta
	 * @param html true se la risposta contiene entita' HTML (le decodifica il chiamante)
	 */
	public JSONObject getJSONFromUrl(String url, boolean html) {
		return getJSONFromUrl(url, TIMEOUT);
	}

	/**
	 * @param timeout tempo massimo della richiesta in millisecondi
	 */
	public JSONObject getJSONFromUrl(String url, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int read;
			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
