package com.telvinia.TelviNia.utils.idm;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Descrizione di un'immagine chiesta a RemoteImageCache: nome nel deposito (id, salvata come <id>.png),
 * indirizzo da cui scaricarla ("" = guarda solo nel deposito), misure e formato con cui salvarla.
 */
public class ImageInfo {

	public String id;
	public int width;
	public int height;
	public String imageUrl;
	public Bitmap.CompressFormat format;
	public int quality;
	/** true: l'immagine scaricata si decodifica ridotta (inSampleSize) verso width x height */
	public boolean sample;
	/** avvisato a scaricamento finito; se null si riempie imageView e si nasconde progressBar */
	public ImageCacheListener listener;
	public ImageView imageView;
	public ProgressBar progressBar;

	/**
	 * Copia per lo scaricamento: i chiamanti riusano lo stesso oggetto per un'altra immagine
	 */
	ImageInfo copia() {
		ImageInfo c = new ImageInfo();
		c.id = id;
		c.width = width;
		c.height = height;
		c.imageUrl = imageUrl;
		c.format = format;
		c.quality = quality;
		c.sample = sample;
		c.listener = listener;
		c.imageView = imageView;
		c.progressBar = progressBar;
		return c;
	}
}
