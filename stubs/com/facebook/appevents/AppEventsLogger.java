/*
 * Stand-in for the Facebook Android SDK's AppEventsLogger: Facebook is a sign-in and social service that can't be
 * had here. Only the members the app calls (ShopActivity's onResume/onPause); they record nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

	public static void activateApp(Context context) {
	}

	public static void deactivateApp(Context context) {
	}
}
