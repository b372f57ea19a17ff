package com.telvinia.TelviNia;

import static com.telvinia.TelviNia.ShopActivityTest.nomi;
import static com.telvinia.TelviNia.ShopActivityTest.riga;
import static com.telvinia.TelviNia.ShopActivityTest.testo;
import static com.telvinia.TelviNia.ShopActivityTest.titolo;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.telvinia.TelviNia.activities.ShopActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * L'avvio dell'app (README, "Avvio"): mvn -q test -Dtest=Avvio
 * Il server sostitutivo, poi il launcher (SplashActivity) fino alla lista dei negozi: stampa quello che la
 * schermata mostra e ne salva l'immagine in target/avvio.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Avvio extends Ambiente {

	@Test
	public void mostraLaListaDeiNegozi() throws Exception {
		ShopActivity shops = avvia();
		ListView list = lista(shops);
		// Advances the looper clock by 100 ms and runs the messages due in that span, so delayed
		// posts settle before the rows are read and the screen is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		System.out.println();
		System.out.println("TelviNia, lista dei negozi vicino a " + LAT + "," + LNG + " (server " + server.base() + ")");
		System.out.println("Categoria: " + titolo(shops.findViewById(R.id.category_spinner))
				+ "   Carta: " + titolo(shops.findViewById(R.id.card_spinner)));
		// Each index is one adapter row; riga fetches the row view at that position.
		for (int i = 0; i < nomi(list).size(); i++) {
			View r = riga(list, i);
			// %-30s and the other widths pad text to line the columns up, but longer values are
			// not cut, so such a line runs wider.
			System.out.println(String.format("%2d. %-30s | %-22s | %-32s | %s", i + 1, testo(r, R.id.name),
					testo(r, R.id.category), testo(r, R.id.discount), testo(r, R.id.distance)));
		}

		View schermo = shops.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
		schermo.draw(new Canvas(b));
		// The path is relative to the working directory, so the target directory must already
		// exist or the stream cannot be opened.
		File png = new File("target/avvio.png");
		FileOutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Schermata: " + png.getAbsolutePath());
	}
}
