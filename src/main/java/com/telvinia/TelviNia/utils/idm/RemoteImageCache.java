package com.telvinia.TelviNia.utils.idm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Deposito di immagini su file (<cartella>/<id>.png) che scarica quelle mancanti.
 */
public class RemoteImageCache {

	private static final int TIMEOUT = 15000;

	private File dir;

	private RemoteImageCache(File dir) {
		this.dir = dir;
	}

	/** Immagini delle carte dell'utente: <filesDir>/Cards (la cartella che legge Sincronizzazione) */
	public static RemoteImageCache getIdm(Context ctx) {
		return new RemoteImageCache(new File(ctx.getFilesDir(), "Cards"));
	}

	/** Deposito temporaneo: immagini scaricate prima che la carta sia salvata */
	public static RemoteImageCache getCacheIdm(Context ctx) {
		return new RemoteImageCache(new File(ctx.getCacheDir(), "cards_tmp"));
	}

	/** Immagini delle promozioni dei negozi */
	public static RemoteImageCache getPromoIdm(Context ctx) {
		return new RemoteImageCache(new File(ctx.getCacheDir(), "promo"));
	}

	/**
	 * @return l'immagine salvata, o null; se manca e info.imageUrl non e' vuoto la scarica in
	 * background, la salva e poi avvisa info.listener sul thread dell'interfaccia
	 */
	public Bitmap getImage(ImageInfo info) {
		File file = new File(dir, info.id + ".png");
		if (file.exists()) {
			try {
				byte[] data = leggi(new FileInputStream(file));
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (b != null)
					return b;
			} catch (IOException e) {
			}
		}
		if (!TextUtils.isEmpty(info.imageUrl))
			new Scaricamento(info.copia(), file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}

	/** Svuota il deposito */
	public void deleteAll() {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	private class Scaricamento extends AsyncTask<Void, Void, Bitmap> {

		private ImageInfo info;
		private File file;
		private Throwable error;

		Scaricamento(ImageInfo info, File file) {
			this.info = info;
			this.file = file;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				byte[] data = scarica(info.imageUrl);
				Bitmap b = decodifica(data);
				if (b == null)
					throw new IOException("Immagine non valida: " + info.imageUrl);
				if (info.width > 0 && info.height > 0)
					b = Bitmap.createScaledBitmap(b, info.width, info.height, true);
				dir.mkdirs();
				// si scrive accanto alla cartella e poi si rinomina: chi legge <id>.png non trova mai un file a meta'
				File tmp = new File(dir.getParentFile(), dir.getName() + "_" + file.getName() + ".tmp");
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					b.compress(info.format, info.quality, out);
				} finally {
					out.close();
				}
				if (!tmp.renameTo(file))
					throw new IOException("Immagine non salvata: " + file);
				return b;
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageCacheListener lis = info.listener != null ? info.listener : new ImageCacheListener();
			if (bitmap != null)
				lis.onSuccess(info, bitmap);
			else
				lis.onFailure(error, info);
		}

		private Bitmap decodifica(byte[] data) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			if (info.sample && info.width > 0 && info.height > 0) {
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				int s = 1;
				while (opt.outWidth / (s * 2) >= info.width && opt.outHeight / (s * 2) >= info.height)
					s *= 2;
				opt.inSampleSize = s;
				opt.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		}
	}

	private static byte[] scarica(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			return leggi(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] leggi(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int read;
			while ((read = in.read(buff)) != -1)
				out.write(buff, 0, read);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
