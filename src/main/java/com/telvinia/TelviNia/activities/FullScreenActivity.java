/*
 * Shows one piece of card content full screen, choosing the layout from the extra that the
 * launching Intent carries. The extras are checked in a fixed order, and only the first one found
 * is used. Photos and stamp backgrounds arrive through the static bitmap field, which the caller
 * must set before starting the activity. Text, HTML, codes and stamp lists come as string extras.
 */
package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.adapters.FullStampAdapter;
import com.telvinia.TelviNia.adapters.StampListAdapter;
import com.telvinia.TelviNia.utils.Utility;

/**
 * Un contenuto della carta a tutto schermo: testo, pagina web, codice, foto, carta a bollini o storico
 */
public class FullScreenActivity extends Activity {

	/** foto o sfondo dei bollini da mostrare, impostata da chi apre la schermata */
	public static Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		if (i.hasExtra("fullscreen_text")) {
			setContentView(R.layout.vp_text_full);
			((TextView) findViewById(R.id.cardText)).setText(i.getStringExtra("fullscreen_text"));
		} else if (i.hasExtra("fullWeb")) {
			setContentView(R.layout.vp_web_full);
			((WebView) findViewById(R.id.cardText)).loadData(Utility.getHtmlDataWithFont(i.getStringExtra("fullWeb")),
					"text/html; charset=utf-8", "UTF-8");
		} else if (i.hasExtra("code")) {
			setContentView(R.layout.vp_code_full);
			// The first two characters of the code go to the barcode builder as the type prefix,
			// and the rest is shown as text, so the code must be at least two characters long.
			String code = i.getStringExtra("code");
			((ImageView) findViewById(R.id.card_img)).setImageBitmap(
					Utility.getBitmapCodeFromCardId(code, code.substring(0, 2), Utility.getBiggerCodeDimmension(this)));
			((TextView) findViewById(R.id.textCode)).setText(code.substring(2));
			((TextView) findViewById(R.id.title)).setText(i.getStringExtra("c2name"));
		} else if (i.hasExtra("img")) {
			setContentView(R.layout.vp_img_full);
			((ImageView) findViewById(R.id.card_img)).setImageBitmap(bitmap);
		} else if (i.hasExtra("fullscreen_stamp")) {
			setContentView(R.layout.vp_stamp_full);
			GridView grid = (GridView) findViewById(R.id.gridView1);
			((View) grid.getParent()).setBackgroundColor(i.getIntExtra("color", 0));
			grid.setAdapter(new FullStampAdapter(this, i.getStringExtra("fullscreen_stamp") + "-" + i.getStringExtra("c2id"), bitmap));
		} else if (i.hasExtra("full_stamp_list")) {
			setContentView(R.layout.vp_stamp_list_full);
			// Rows are separated by the literal "[]", and the first piece is a header.
			String[] res = i.getStringExtra("full_stamp_list").split("\\[]");
			// tutti i movimenti dopo l'intestazione, dal piu' recente
			String[] rows = new String[Math.max(res.length - 1, 0)];
			// With pieces [header, a, b, c], the rows become c, b, a.
			for (int k = 0; k < rows.length; k++)
				rows[k] = res[res.length - 1 - k];
			// A header of "Ultimi 10 movimenti" selects the cashback layout; anything else, or an
			// empty string, selects the stamp layout. The adapter width is the card edit width
			// times 2/5, then /4, using integer division: 1000 gives 400, then 100.
			String type = res.length > 0 && res[0].equals("Ultimi 10 movimenti") ? StampListAdapter.CASHBK : StampListAdapter.STAMP;
			((ListView) findViewById(R.id.list)).setAdapter(new StampListAdapter(this, type, rows,
					Utility.getCardeditWidth(this) * 2 / 5 / 4));
		}
	}
}
