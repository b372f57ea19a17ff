/*
 * Stand-in for the Facebook Android SDK 4.x AppInviteDialog: Facebook is a sign-in and social service that can't
 * be had here. Instead of opening Facebook's invite dialog it records each invitation asked for in {@link #shown}.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

import java.util.ArrayList;
import java.util.List;

public class AppInviteDialog {

	/** Inviti chiesti, nell'ordine. */
	public static final List<AppInviteContent> shown = new ArrayList<AppInviteContent>();

	public static boolean canShow() {
		return true;
	}

	public static void show(Activity activity, AppInviteContent content) {
		shown.add(content);
	}
}
