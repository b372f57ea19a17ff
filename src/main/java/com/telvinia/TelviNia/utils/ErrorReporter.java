/*
 * Catches crashes for the whole process. Init installs this object as the default
 * uncaught-exception handler, remembering the handler it replaced and the Context used for file
 * paths and package info. On a crash it writes a report with time, app version, device and stack
 * trace to a stack-<millis>.stacktrace file in the app's files directory, then passes the
 * exception on. CheckErrorAndSendMail, called later with any Context, gathers those files into one
 * e-mail body and opens a chooser to send it.
 */
package com.telvinia.TelviNia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Salva il rapporto di ogni eccezione non gestita e al prossimo avvio lo propone per e-mail
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static final String FILE_PREFIX = "stack-";
	private static final String FILE_SUFFIX = ".stacktrace";
	private static final String MAIL = "assistenza@telvinia.it";

	private Thread.UncaughtExceptionHandler PreviousHandler;
	private Context CurContext;

	public void Init(Context context) {
		PreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		CurContext = context;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		String report = "Data: " + new Date() + "\n" + getInformazioni() + "\nStack:\n" + stack;
		SaveAsFile(report);
		// Handing on to the previous handler keeps the platform's usual crash behaviour; the file
		// is written first so the report survives.
		if (PreviousHandler != null)
			PreviousHandler.uncaughtException(t, e);
	}

	private String getInformazioni() {
		String versione = "";
		try {
			// If the package lookup fails, the version stays empty instead of aborting the report.
			versione = CurContext.getPackageManager().getPackageInfo(CurContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "Versione: " + versione + "\nPacchetto: " + CurContext.getPackageName()
				+ "\nDispositivo: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nAndroid: " + Build.VERSION.RELEASE + "\n";
	}

	private void SaveAsFile(String report) {
		Utility.writeFile(new File(CurContext.getFilesDir(), FILE_PREFIX + System.currentTimeMillis() + FILE_SUFFIX), report);
	}

	public void CheckErrorAndSendMail(Context context) {
		File[] files = context.getFilesDir().listFiles();
		if (files == null)
			return;
		StringBuilder body = new StringBuilder();
		for (File f : files) {
			if (!f.getName().startsWith(FILE_PREFIX) || !f.getName().endsWith(FILE_SUFFIX))
				continue;
			body.append(Utility.readFile(f)).append("\n\n");
			// Each file is deleted once read, so a report is offered only once, even if the mail
			// is never sent.
			f.delete();
		}
		if (body.length() == 0)
			return;
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { MAIL });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TelviNia: rapporto di errore");
		sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// la scelta dell'app: il telefono puo' non avere un'app di posta
		Intent chooser = Intent.createChooser(sendIntent, "Invia il rapporto di errore");
		// NEW_TASK lets this start from a non-Activity Context, such as the application.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
