package com.telvinia.TelviNia.utils.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Apre e chiude la fotocamera, ne gestisce anteprima, messa a fuoco e scatto, e calcola la cornice
 * a forma di carta (rapporto di una carta di credito, 85,6 x 54 mm) entro cui inquadrare la tessera.
 * <p>
 * Lo schermo e' verticale, il sensore orizzontale: sullo schermo la carta appare orizzontale, mentre
 * nell'anteprima e nella foto (orientate come il sensore) appare verticale; CardPhotoPickActivityV2
 * ruota di 90 gradi il ritaglio della foto.
 */
public final class CameraManager {

	/** Lato lungo / lato corto di una carta di credito (ISO/IEC 7810 ID-1). */
	private static final float CARD_RATIO = 85.6f / 54f;
	/** Parte dell'area disponibile occupata dalla cornice. */
	private static final float FRAME_FILL = 0.9f;
	/** Pausa tra due messe a fuoco. */
	private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

	private final CameraConfigurationManager configManager;
	private Camera camera;
	private boolean previewing;

	public CameraManager(Context context) {
		this.configManager = CameraConfigurationManager.getInstance(context);
	}

	/**
	 * Apre la fotocamera posteriore, le collega la superficie dell'anteprima e la configura.
	 *
	 * @throws IOException se non c'e' una fotocamera o la superficie non si puo' usare
	 */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("Nessuna fotocamera posteriore");
			}
		}
		camera.setPreviewDisplay(holder);
		configManager.initFromCameraParameters(camera);
		configManager.setDesiredCameraParameters(camera);
	}

	/** Rilascia la fotocamera. */
	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	public synchronized boolean isPreviewing() {
		return previewing;
	}

	/**
	 * Chiede una messa a fuoco; quando e' finita, dopo AUTOFOCUS_INTERVAL_MS, manda all'handler il messaggio
	 * {@code message} (obj: Boolean riuscita), cosi' l'handler puo' chiederne un'altra.
	 *
	 * @throws InterruptedException nella firma che i chiamanti si aspettano
	 */
	public synchronized void requestAutoFocus(final Handler handler, final int message)
			throws InterruptedException {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTOFOCUS_INTERVAL_MS);
				}
			});
		}
	}

	/**
	 * Scatta la foto e manda all'handler il messaggio {@code message} con i byte JPEG in obj.
	 * Lo scatto ferma l'anteprima.
	 */
	public synchronized void requestPictureFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			previewing = false;
			camera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					handler.obtainMessage(message, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * @return la cornice della carta in coordinate dello schermo (carta orizzontale), null se la fotocamera
	 *         non e' ancora stata configurata
	 */
	public synchronized Rect getFramingRect() {
		Point screen = configManager.getScreenResolution();
		if (screen == null) {
			return null;
		}
		return cardFrame(screen.x, screen.y, true);
	}

	/**
	 * @return la cornice nei fotogrammi dell'anteprima (orientati come il sensore: carta verticale),
	 *         null se la fotocamera non e' ancora stata configurata
	 */
	public synchronized Rect getFramingRectInPreview() {
		Point preview = configManager.getCameraResolution();
		if (preview == null) {
			return null;
		}
		return cardFrame(preview.x, preview.y, false);
	}

	/**
	 * @return la cornice in una foto width x height (orientata come il sensore: carta verticale),
	 *         centrata e tutta dentro la foto
	 */
	public Rect getFramingRectInPicture(int width, int height) {
		return cardFrame(width, height, false);
	}

	/**
	 * Rettangolo con le proporzioni di una carta, centrato in un'area width x height e grande FRAME_FILL
	 * dell'area sul lato che lo limita.
	 *
	 * @param horizontal true se il lato lungo della carta e' orizzontale
	 */
	private static Rect cardFrame(int width, int height, boolean horizontal) {
		float ratio = horizontal ? CARD_RATIO : 1f / CARD_RATIO;
		int frameWidth = (int) (width * FRAME_FILL);
		int frameHeight = (int) (frameWidth / ratio);
		if (frameHeight > height * FRAME_FILL) {
			frameHeight = (int) (height * FRAME_FILL);
			frameWidth = (int) (frameHeight * ratio);
		}
		int left = (width - frameWidth) / 2;
		int top = (height - frameHeight) / 2;
		return new Rect(left, top, left + frameWidth, top + frameHeight);
	}
}
