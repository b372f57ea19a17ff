/*
 * Stand-in for the Facebook Android SDK's FacebookSdk: Facebook is a sign-in and social service that can't be
 * had here. Only the member the app calls; it does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	/**
	 * Reads no application id from the manifest, unlike the Facebook SDK.
	 */
	public static void sdkInitialize(Context context) {
	}
}
