/*
 * Checks the reminder notifications. When the shop list pauses, two alarms aimed at
 * NotificationReceiver are scheduled, and they are cancelled again on resume. Firing an alarm
 * posts a notification, and its tap and action intents open the right activities. The notifica
 * helper starts ShopActivity, pauses it, sends only the alarms whose action matches, and waits for
 * the notification id. The tests then inspect the notification or build the activity its intent
 * names. Usage statistics are checked through the inherited test server.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.share.widget.AppInviteDialog;
import com.telvinia.TelviNia.activities.FacebookInviteActivity;
import com.telvinia.TelviNia.activities.FeedBackActivity;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.receivers.NotificationReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Issue 11: promemoria, invito agli amici, feedback */
public class NotificheTest extends Ambiente {

	/**
	 * Set by notifica and by the scheduling test; each test starts its own activity, so no test
	 * depends on the value left by another.
	 */
	private ShopActivity shops;

	@Before
	public void azzera() {
		// AppInviteDialog.shown is static, so invites recorded by an earlier test would break the
		// exact size check in the share test.
		AppInviteDialog.shown.clear();
	}

	private List<ScheduledAlarm> allarmi() {
		// The shadow lists only alarms still scheduled, so a cancelled alarm no longer appears
		// here.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static Intent intentDi(PendingIntent pi) {
		// Unwraps the Intent a PendingIntent was built from, so tests can read its action,
		// component and flags without sending it.
		return shadowOf(pi).getSavedIntent();
	}

	/** la lista dei negozi va in pausa: l'allarme dell'azione scatta, la notifica arriva */
	private Notification notifica(String azione, int id) throws Exception {
		shops = avvia();
		// Pausing is what schedules the alarms; without it the loop below finds nothing to fire.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(shops);
		// Sending the operation delivers the broadcast at once instead of after the scheduled
		// delay; alarms for other actions are left alone.
		for (ScheduledAlarm a : allarmi())
			if (azione.equals(intentDi(a.operation).getAction()))
				a.operation.send();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously, so this waits until the id exists before
		// reading it; ids used here are 2 for the reminder and 1 for the invite.
		aspetta(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	private void aspettaStatistica(String evento) {
		// Events arrive form-encoded in the query: the text "Bella app & utile" is expected as
		// Bella+app+%26+utile.
		aspetta(() -> server.statistiche().contains("usoapp.php?so=android&event=" + evento));
	}

	@Test
	public void unaSchermataInPausaProgrammaIDuePromemoriaETornandoVisibileLiCancella() {
		shops = avvia();
		assertTrue(allarmi().isEmpty());
		// Taken before the pause so every trigger time is measured from a moment no later than
		// when it was scheduled.
		long prima = System.currentTimeMillis();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(shops);

		Map<String, Long> minuti = new HashMap<String, Long>();
		for (ScheduledAlarm a : allarmi()) {
			Intent i = intentDi(a.operation);
			assertEquals(NotificationReceiver.class.getName(), i.getComponent().getClassName());
			// Integer division turns milliseconds into whole minutes and drops the few
			// milliseconds the pause takes: 86,400,050 ms ahead gives 1440.
			minuti.put(i.getAction(), (a.triggerAtTime - prima) / 60000);
		}
		// 1440 minutes is one day, 4320 is three days; the exact map also rules out any extra
		// action.
		assertEquals(Map.of("action.use.app", 24 * 60L, "action.invite", 3 * 24 * 60L), minuti);

		InstrumentationRegistry.getInstrumentation().callActivityOnResume(shops);
		assertTrue(allarmi().isEmpty());
	}

	@Test
	public void ilPromemoriaNotificaIConsigliEApreLaSplash() throws Exception {
		Notification n = notifica("action.use.app", 2);
		assertEquals("I consigli di Telvinia", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = intentDi(n.contentIntent);
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		// Both flags share one int, so the mask tests just the no-history bit.
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		aspettaStatistica("Remind_ShowNotification");
	}

	@Test
	public void lInvitoNotificaCondividiEFeedback() throws Exception {
		Notification n = notifica("action.invite", 1);
		assertEquals("Invita gli Amici", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(FacebookInviteActivity.class.getName(), intentDi(n.contentIntent).getComponent().getClassName());
		// The action order matters: index 0 is share, index 1 is feedback.
		assertEquals("Condividi", n.actions[0].title);
		assertEquals(FacebookInviteActivity.class.getName(),
				intentDi(n.actions[0].actionIntent).getComponent().getClassName());
		assertEquals("Feedback", n.actions[1].title);
		assertEquals(FeedBackActivity.class.getName(),
				intentDi(n.actions[1].actionIntent).getComponent().getClassName());
		aspettaStatistica("Feedback_ShowNotification");
	}

	@Test
	public void ilFeedbackScrittoArrivaAlServerEVuotoResta() throws Exception {
		Notification n = notifica("action.invite", 1);
		// Builds the activity from the Feedback action's own intent, as tapping that button would.
		FeedBackActivity fb = Robolectric.buildActivity(FeedBackActivity.class, intentDi(n.actions[1].actionIntent))
				.setup().get();
		EditText testo = fb.findViewById(R.id.feedback_editText);

		// Blank text must be rejected: an error appears on the field and the screen stays open.
		testo.setText("  ");
		fb.findViewById(R.id.sendFeedBack).performClick();
		assertNotNull(testo.getError());
		assertFalse(fb.isFinishing());

		testo.setText("Bella app & utile");
		fb.findViewById(R.id.sendFeedBack).performClick();
		assertTrue(fb.isFinishing());
		aspettaStatistica("Feedback_Bella+app+%26+utile");
	}

	@Test
	public void condividiChiedeLInvitoAFacebookESiChiude() throws Exception {
		Notification n = notifica("action.invite", 1);
		FacebookInviteActivity fi = Robolectric
				.buildActivity(FacebookInviteActivity.class, intentDi(n.actions[0].actionIntent)).setup().get();
		// Exactly one invite dialog is shown when the activity opens, carrying the class's app
		// link URL, and the activity then finishes itself.
		assertEquals(1, AppInviteDialog.shown.size());
		assertEquals(FacebookInviteActivity.APP_LINK_URL, AppInviteDialog.shown.get(0).getApplinkUrl());
		assertTrue(fi.isFinishing());
	}
}
