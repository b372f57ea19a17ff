/*
 * Queries a geocoding web service for a free-text address and turns its JSON "results" array into
 * at most maxResults AddressItem objects. Each item holds the formatted address, a "lat,lng"
 * string, the location type and a partial-match flag. The telvinia.geocode system property can
 * override the base URL. The call blocks on network I/O, so it belongs off the UI thread.
 */
package com.telvinia.TelviNia.utils;

import android.content.Context;

import com.telvinia.TelviNia.model.AddressItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressesProtocol {

	private Context ctx;
	private int MAX_RESULT;
	private Context mContext;

	private static final String ADD_API_BASE = System.getProperty("telvinia.geocode", "https://maps.googleapis.com/maps/api/geocode");

	private static final String OUT_JSON = "/json?";

	public AddressesProtocol(Context ctx,int maxResults) {
		MAX_RESULT = maxResults;
		mContext = ctx;
	}

	public static final String TAG_STATUS = "status";
	public static final String TAG_GEOMETRY = "geometry";
	public static final String TAG_PARTIAL_MATCH = "partial_match";
	public static final String TAG_ADDRESS = "formatted_address";

	public ArrayList<AddressItem> autocomplete(String input) {
		// This stays null when the request fails, so callers must handle a null list.
		ArrayList<AddressItem> resultList = null;
		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			// The URL becomes base + "/json?address=<UTF-8 encoded input>&sensor=false"; a space
			// in the input is encoded as "+".
			StringBuilder sb = new StringBuilder(ADD_API_BASE+ OUT_JSON);
			sb.append("address="+URLEncoder.encode(input, "utf8"));
			sb.append("&sensor=false");

			URL url = new URL(sb.toString());
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			// URL error
			return resultList;
		} catch (IOException e) {
			// Cannot Connect
			return resultList;
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}


		// Parse the JSON results
		try {
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			JSONArray resultsJsonArray = jsonObj.getJSONArray("results");

			resultList = new ArrayList<AddressItem>(resultsJsonArray.length());
			int size = resultsJsonArray.length();
			// This caps the loop: 8 results with maxResults 5 gives the first 5, in the service's
			// order.
			if( size > MAX_RESULT){
				size = MAX_RESULT;
			}

			for (int i = 0; i < size; i++) {

				String address = resultsJsonArray.getJSONObject(i).getString(TAG_ADDRESS);
				String lat  = resultsJsonArray.getJSONObject(i).getJSONObject(TAG_GEOMETRY).getJSONObject("location").getString("lat");
				String lng  = resultsJsonArray.getJSONObject(i).getJSONObject(TAG_GEOMETRY).getJSONObject("location").getString("lng");
				String loc_type  = resultsJsonArray.getJSONObject(i).getJSONObject(TAG_GEOMETRY).getString("location_type");
				Boolean partial_match = false;
				// partial_match may be absent or null, and the flag then stays false.
				if (!resultsJsonArray.getJSONObject(i).isNull(TAG_PARTIAL_MATCH))
				      partial_match = resultsJsonArray.getJSONObject(i).getBoolean(TAG_PARTIAL_MATCH);

				AddressItem tmp = new AddressItem(address, lat+","+lng, loc_type , partial_match);


				resultList.add(tmp);
			}
		} catch (JSONException e) {
			// A parse error returns whatever was built: null if "results" was missing, otherwise
			// the items added before the one that failed.
			e.toString();
		}

		return resultList;
	}

 

};
