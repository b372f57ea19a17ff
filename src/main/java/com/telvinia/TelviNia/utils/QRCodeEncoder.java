package com.telvinia.TelviNia.utils;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Disegna un codice (QR o a barre) con zxing: nero su bianco, dimension x dimension.
 */
public class QRCodeEncoder {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private String contents;
	private String format;
	private int dimension;

	/**
	 * @param data testo da codificare (l'app usa solo il tipo "TEXT_TYPE": il contenuto e' data, bundle non serve)
	 * @param format nome di un BarcodeFormat di zxing
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.contents = data;
		this.format = format;
		this.dimension = dimension;
	}

	/**
	 * @throws IllegalArgumentException formato sconosciuto o contenuto vuoto
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix result = new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format), dimension, dimension);
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++)
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
