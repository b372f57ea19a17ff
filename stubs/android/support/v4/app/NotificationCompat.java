/*
 * Stand-in for android.support.v4.app.NotificationCompat: support-v4 r7 (the only support library a registry
 * serves) lacks BigTextStyle, Action, Builder.addAction and Builder.build(), which the app calls; this class,
 * compiled from stubs/, takes the place of r7's. Only the members the app calls; build() makes a real
 * android.app.Notification with the platform's Notification.Builder on the channel "telvinia".
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	/** Canale delle notifiche dell'app (obbligatorio da Android 8). */
	static final String CANALE = "telvinia";

	/** Costruisce una notifica. */
	public static class Builder {

		private final Context mContext;
		private int mSmallIcon;
		private CharSequence mContentTitle;
		private CharSequence mContentText;
		private BigTextStyle mStyle;
		private boolean mAutoCancel;
		private PendingIntent mContentIntent;
		private final List<Action> mActions = new ArrayList<Action>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setSmallIcon(int icon) {
			mSmallIcon = icon;
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mContentTitle = title;
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mContentText = text;
			return this;
		}

		public Builder setStyle(BigTextStyle style) {
			mStyle = style;
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mAutoCancel = autoCancel;
			return this;
		}

		public Builder addAction(Action action) {
			mActions.add(action);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mContentIntent = intent;
			return this;
		}

		/** La notifica, sul canale "telvinia" (creato qui la prima volta). */
		public Notification build() {
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm.getNotificationChannel(CANALE) == null)
				nm.createNotificationChannel(new NotificationChannel(CANALE, "TelviNia",
						NotificationManager.IMPORTANCE_DEFAULT));
			Notification.Builder b = new Notification.Builder(mContext, CANALE)
					.setSmallIcon(mSmallIcon)
					.setContentTitle(mContentTitle)
					.setContentText(mContentText)
					.setAutoCancel(mAutoCancel)
					.setContentIntent(mContentIntent);
			if (mStyle != null)
				b.setStyle(new Notification.BigTextStyle().bigText(mStyle.mBigText));
			for (Action a : mActions)
				b.addAction(new Notification.Action.Builder(a.mIcon, a.mTitle, a.mIntent).build());
			return b.build();
		}
	}

	/** Stile con il testo lungo per intero. */
	public static class BigTextStyle {

		private CharSequence mBigText;

		public BigTextStyle bigText(CharSequence cs) {
			mBigText = cs;
			return this;
		}
	}

	/** Un pulsante della notifica. */
	public static class Action {

		private final int mIcon;
		private final CharSequence mTitle;
		private final PendingIntent mIntent;

		public Action(int icon, CharSequence title, PendingIntent intent) {
			mIcon = icon;
			mTitle = title;
			mIntent = intent;
		}
	}
}
