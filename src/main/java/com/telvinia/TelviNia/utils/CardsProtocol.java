/*
 * Searches cards by name. It builds a query URL from the trimmed, ISO-8859-1 URL-encoded name, the
 * stored uuid and a token, then fetches and parses the JSON on the calling thread. It returns at
 * most MAX_RESULT cards, leaving out ids already in Constants.UserCardId, and gives an empty or
 * partial list on failure.
 */
package com.telvinia.TelviNia.utils;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.telvinia.TelviNia.model.CardItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsProtocol {

	private String linkRichiestaTesseraConNome;
	private Context ctx;
	/**
	 * Upper bound on the list size; 0 always gives an empty list.
	 */
	private int MAX_RESULT;

	public CardsProtocol(Context context, int maxResults) {
		ctx = context;
		MAX_RESULT = maxResults;
	}

	/**
	 * The name must not be null, because trim is called on it first.
	 */
	protected void preparaRichiestaTesseraConNome(String Nomedacercare) {

		// creo la richiesta al server

		String cardName = Nomedacercare.trim();

		String uuid = Utility.LoadUIIDFromDb(ctx);

		try {
			// For example "Caffè Roma" becomes "Caff%E8+Roma"; if the encoding fails, the trimmed
			// name is used unencoded.
			cardName = URLEncoder.encode(cardName, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		String tk = "YOUR_API_TOKEN";

		linkRichiestaTesseraConNome = Constants.LINK_NomeTessere + "uuid="
				+ uuid + "&n=" + cardName + "&tk=" + tk;

	}

	public List<CardItem> findCards(String cardTitle) {
	
		preparaRichiestaTesseraConNome(cardTitle);

		ArrayList<CardItem> al = new ArrayList<CardItem>();

		// creo la richiesta al server
		JSONParser jParser = new JSONParser();

		// getting JSON string from URL
		JSONObject json = jParser.getJSONFromUrl(linkRichiestaTesseraConNome,
				true);

		try {

			if (json != null) {
				// Checking the result tag
				{
					String result = json.getString("result");
					// Any result other than OK is logged and gives an empty list.
					if (result.equals("OK")) {

						JSONArray cards = json.getJSONArray("card");

							
						for (int i = 0; i < cards.length(); i++) {
							JSONObject c = cards.getJSONObject(i);

							// Storing each json item in variable
							String cardID = c.getString("cardID");
							String cardname = Html.fromHtml(c
									.getString("cardname")).toString();
							String cardcountry = Html.fromHtml(c
									.getString("cardcountry")).toString();

							CardItem item = new CardItem();

							item.setId(cardID);
							item.setTitle(cardname);
							item.setSubtitle(cardcountry);
							// Cards the user already has are skipped and do not count toward the
							// limit; once the limit is reached, later entries are parsed but
							// dropped, so a limit of 2 with three new cards keeps the first two.
							if (!Constants.UserCardId.contains(cardID) && al.size() < MAX_RESULT)
								al.add(item);
						}

					} else
						Log.e("carica stati con nome parziale", "error");

				}
			}
		} catch (JSONException e) {
			// A JSON error returns the cards gathered before it.
			Log.e("carica stati con nome parziale", e.getMessage());
		}

		return al;

	}

}
