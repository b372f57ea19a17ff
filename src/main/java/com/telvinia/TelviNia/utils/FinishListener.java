package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Chiude l'activity quando l'utente preme il pulsante di un dialogo o lo annulla.
 */
public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final Activity activityToFinish;

	public FinishListener(Activity activityToFinish) {
		this.activityToFinish = activityToFinish;
	}

	public void onCancel(DialogInterface dialogInterface) {
		activityToFinish.finish();
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		activityToFinish.finish();
	}
}
