package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static int rapporti(App app) {
		return app.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace")).length;
	}

	@Test
	public void ilRapportoDiUnCrashVieneSalvatoEPropostoPerMailAlProssimoAvvio() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("errore di prova");
		});
		t.start();
		t.join();
		assertEquals(1, rapporti(app));

		app.onCreate();

		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("errore di prova"));
		assertEquals(0, rapporti(app));
	}
}
