package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copia delle foto delle carte (<filesDir>/Cards/) nella cartella dell'app nel Dropbox dell'utente.
 * Senza collegamento a Dropbox ogni operazione non fa nulla.
 */
public class DropboxCloudManager {

	private static final String TAG = "DropboxCloudManager";

	private final Context ctx;
	private final Activity activity;
	private final DropboxAPI mApi;

	private DropboxCloudManager(Context appCtx, Activity activity) {
		this.ctx = appCtx;
		this.activity = activity;
		this.mApi = new DropboxAPI(appCtx);
	}

	public static DropboxCloudManager getDropboxManager(Context appCtx, Activity activity) {
		return new DropboxCloudManager(appCtx, activity);
	}

	public boolean isLoggedIn() {
		return mApi.isLinked();
	}

	/** Collega l'account Dropbox dell'utente (l'autorizzazione parte dall'activity). */
	public void Login() {
		mApi.link(activity);
	}

	/** Scollega l'account: la sincronizzazione si spegne. */
	public void Logout() {
		mApi.unlink();
		Constants.DropBoxSync = false;
	}

	private File cardsDir() {
		return new File(ctx.getFilesDir(), "Cards");
	}

	/** Copia Cards/<fileName> su Dropbox. */
	public void uploadFile(String fileName) throws IOException {
		if (!isLoggedIn())
			return;
		File f = new File(cardsDir(), fileName);
		InputStream in = new FileInputStream(f);
		try {
			// The remote name is the bare file name, the same one used in Cards/.
			mApi.putFileOverwrite(fileName, in, f.length());
		} finally {
			in.close();
		}
	}

	/** Cancella fileName da Dropbox. */
	public void deleteFile(String fileName) {
		if (!isLoggedIn())
			return;
		try {
			mApi.delete(fileName);
		} catch (IOException e) {
			Log.e(TAG, "delete " + fileName + ": " + e);
		}
	}

	/**
	 * Riporta in Cards/ le foto (fronte e retro) delle carte possedute che mancano sul telefono e copia su Dropbox
	 * quelle che mancano li'.
	 */
	public void dropboxSync() throws IOException {
		if (!isLoggedIn())
			return;
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = MyDb.getInstance(ctx).fetchCardbk("true");
		int idIndex = c.getColumnIndex("cardID");
		while (c.moveToNext()) {
			ids.add(c.getString(idIndex));
		}
		// All ids are read and the cursor is closed before any network call starts.
		c.close();

		File dir = cardsDir();
		for (String id : ids) {
			for (String name : new String[] { id + ".png", id + "_back.png" }) {
				File f = new File(dir, name);
				// Files are only copied toward the side that lacks them. A photo present both
				// locally and on Dropbox is never compared or overwritten, and one missing on both
				// sides is skipped.
				if (!f.exists() && mApi.exists(name)) {
					// FileOutputStream fails when the folder is missing, and Cards/ may not exist
					// yet.
					dir.mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						mApi.getFile(name, out);
					} catch (IOException e) {
						// una copia interrotta non resta: la prossima sincronizzazione la riprende
						f.delete();
						// Rethrowing ends the whole sync at the first failed download. Photos
						// after it wait for the next run.
						throw e;
					} finally {
						out.close();
					}
				} else if (f.exists() && !mApi.exists(name)) {
					uploadFile(name);
				}
			}
		}
	}
}
