package com.telvinia.TelviNia.utils.idm;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

/**
 * Esito di uno scaricamento di RemoteImageCache, chiamato sul thread dell'interfaccia.
 * Di base mette l'immagine in info.imageView e nasconde info.progressBar.
 */
public class ImageCacheListener {

	private static final String TAG = "ImageCacheListener";

	public ImageCacheListener() {
	}

	public void onSuccess(ImageInfo info, Bitmap bitmap) {
		if (info.imageView != null)
			info.imageView.setImageBitmap(bitmap);
		if (info.progressBar != null)
			info.progressBar.setVisibility(View.INVISIBLE);
	}

	public void onFailure(Throwable error, ImageInfo info) {
		Log.w(TAG, "Immagine non scaricata: " + info.imageUrl, error);
		if (info.progressBar != null)
			info.progressBar.setVisibility(View.INVISIBLE);
	}
}
