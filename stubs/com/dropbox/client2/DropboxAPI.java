/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2.DropboxAPI and its Android session): the user's Dropbox
 * account link and storage can't be had here. It holds the linked flag and a local folder that stands for the
 * user's Dropbox app folder, <app data dir>/dropbox.
 */
package com.dropbox.client2;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI {

	private static boolean linked;
	/** per i test: l'utente annulla l'autorizzazione; la rete cade dopo tanti byte di ogni getFile (negativo: mai) */
	public static boolean annulla;
	public static int cadeDopo = -1;

	private final File folder;

	public DropboxAPI(Context context) {
		folder = new File(context.getFilesDir().getParentFile(), "dropbox");
	}

	public File getAppFolder() {
		return folder;
	}

	public boolean isLinked() {
		return linked;
	}

	/** Il collegamento dell'account (Dropbox aprirebbe la sua autorizzazione da context): qui l'utente accetta, se non annulla. */
	public void link(Context context) {
		linked = !annulla;
	}

	public void unlink() {
		linked = false;
	}

	public void putFileOverwrite(String path, InputStream in, long length) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	public void getFile(String path, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file(path));
		try {
			if (cadeDopo >= 0) {
				out.write(in.readNBytes(cadeDopo));
				throw new IOException("Connessione interrotta");
			}
			copy(in, out);
		} finally {
			in.close();
		}
	}

	public boolean exists(String path) throws IOException {
		return file(path).isFile();
	}

	public void delete(String path) throws IOException {
		File f = file(path);
		// A missing file is no error here, while the Dropbox API answers a delete of an absent
		// path with not found.
		if (f.exists() && !f.delete()) {
			throw new IOException("Impossibile cancellare " + path);
		}
	}

	private File file(String path) throws IOException {
		if (!linked) {
			throw new IOException("Dropbox non collegato");
		}
		return new File(folder, path);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
