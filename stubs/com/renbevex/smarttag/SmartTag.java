/*
 * Stand-in for the write of an image to a Renbevex SmartTag, the NFC e-paper tag: the tag is a device that can't be
 * had here. The first commit holds only parts of its SDK (ProgressListener, SmartTagException, TagActionListener,
 * DebugUtil); this class takes the place of the SDK's write over NFC. It keeps the last image written per tag id.
 */
package com.renbevex.smarttag;

import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SmartTag {

	/** Esito "la tag non e' uno SmartTag" (non parla NfcA). */
	public static final byte STATUS_NOT_SMARTTAG = 0x01;

	/**
	 * Ultima immagine scritta per ogni tag, per id della tag in esadecimale maiuscolo (vedi {@link #idOf(Tag)}).
	 */
	public static final Map<String, Bitmap> written = new HashMap<String, Bitmap>();

	private SmartTag() {
	}

	/**
	 * Scrive l'immagine sul display della tag, una riga alla volta, riportando l'avanzamento.
	 * @throws SmartTagException se la tag non e' uno SmartTag (non offre NfcA) o manca l'immagine
	 */
	public static void writeImage(Tag tag, Bitmap image, ProgressListener listener) throws SmartTagException {
		if (!Arrays.asList(tag.getTechList()).contains(NfcA.class.getName())) {
			throw new SmartTagException(STATUS_NOT_SMARTTAG);
		}
		int rows = image.getHeight();
		if (listener != null) {
			listener.onMaxChanged(rows);
		}
		for (int i = 1; i <= rows; i++) {
			if (listener != null) {
				listener.onProgress(i);
			}
		}
		synchronized (written) {
			written.put(idOf(tag), image.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	/** Id della tag in esadecimale maiuscolo, chiave di {@link #written}. */
	public static String idOf(Tag tag) {
		StringBuilder sb = new StringBuilder();
		for (byte b : tag.getId()) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
