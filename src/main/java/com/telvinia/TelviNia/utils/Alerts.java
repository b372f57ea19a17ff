package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvinia.TelviNia.receivers.NotificationReceiver;

/**
 * Promemoria mentre l'app non si usa: quando una schermata va in pausa si programmano le due notifiche di
 * NotificationReceiver, quando una schermata torna visibile si cancellano.
 */
public class Alerts {

	public static final String ACTION_USE_APP = "action.use.app";
	public static final String ACTION_INVITE = "action.invite";

	/** Il promemoria "usa l'app" arriva dopo un giorno lontano dall'app. */
	public static final long USE_APP_DELAY = AlarmManager.INTERVAL_DAY;
	/** L'invito a consigliare l'app arriva dopo tre giorni. */
	public static final long INVITE_DELAY = 3 * AlarmManager.INTERVAL_DAY;

	private static final int USE_APP_REQUEST = 2;
	private static final int INVITE_REQUEST = 1;

	public static void register(Activity activity) {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		am.set(AlarmManager.RTC, now + USE_APP_DELAY, pendingIntent(activity, ACTION_USE_APP, USE_APP_REQUEST));
		am.set(AlarmManager.RTC, now + INVITE_DELAY, pendingIntent(activity, ACTION_INVITE, INVITE_REQUEST));
	}

	public static void unregister(Activity activity) {
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent(activity, ACTION_USE_APP, USE_APP_REQUEST));
		am.cancel(pendingIntent(activity, ACTION_INVITE, INVITE_REQUEST));
	}

	private static PendingIntent pendingIntent(Activity activity, String action, int requestCode) {
		Context ctx = activity.getApplicationContext();
		Intent intent = new Intent(ctx, NotificationReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
