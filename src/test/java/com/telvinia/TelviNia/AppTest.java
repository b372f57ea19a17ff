/*
 * Tests the app's crash reporting. An exception that nobody catches on a plain thread should leave
 * exactly one .stacktrace file in the files directory. The next onCreate should then start a
 * system chooser that wraps an ACTION_SEND intent whose text holds the exception message, and it
 * should delete the file.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static int rapporti(App app) {
		// Counts only the crash files, so other files in the same directory do not affect the
		// check.
		return app.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace")).length;
	}

	@Test
	public void ilRapportoDiUnCrashVieneSalvatoEPropostoPerMailAlProssimoAvvio() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// The thread has no handler of its own, so the exception goes to the default
		// uncaught-exception handler; join waits for it so the file already exists when it is
		// counted.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("errore di prova");
		});
		t.start();
		t.join();
		assertEquals(1, rapporti(app));

		// un telefono senza app di posta, con la scelta dell'app del sistema: l'avvio non si ferma
		ComponentName sistema = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(sistema);
		IntentFilter scegli = new IntentFilter(Intent.ACTION_CHOOSER);
		scegli.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(sistema, scegli);
		// With checkActivities on, Robolectric throws if no activity matches a started intent, so
		// the chooser registered above is what lets this launch complete.
		shadowOf(app).checkActivities(true);
		// Calling onCreate again stands for the next launch, which must find the report and offer
		// it.
		app.onCreate();

		Intent scelta = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
		// NEW_TASK is needed because the chooser is started from the application context, not from
		// an Activity.
		assertTrue((scelta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("errore di prova"));
		assertEquals(0, rapporti(app));
	}
}
