package com.telvinia.TelviNia.utils.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telvinia.TelviNia.activities.CardPhotoPickActivityV2;

import java.util.List;

/**
 * Sceglie e imposta i parametri della fotocamera: dimensione dell'anteprima (adatta allo schermo),
 * dimensione della foto, messa a fuoco, orientamento verticale dell'anteprima.
 */
public final class CameraConfigurationManager {

	private static final String TAG = CameraConfigurationManager.class.getSimpleName();

	/** Lato corto minimo della foto: CardPhotoPickActivityV2 la riporta a 640 pixel di altezza. */
	private static final int MIN_PICTURE_HEIGHT = 640;

	private static CameraConfigurationManager instance;

	private final Context context;
	private Point screenResolution;
	private Point cameraResolution;
	private Point pictureResolution;
	private String focusMode;

	private CameraConfigurationManager(Context context) {
		this.context = context;
	}

	public static synchronized CameraConfigurationManager getInstance(Context context) {
		if (instance == null) {
			instance = new CameraConfigurationManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Legge una volta, alla prima apertura, cosa offre la fotocamera e sceglie le dimensioni di anteprima e foto.
	 */
	void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
		Log.i(TAG, "Schermo: " + screenResolution);

		cameraResolution = findPreviewSize(parameters);
		pictureResolution = findPictureSize(parameters);
		CardPhotoPickActivityV2.cameraResolution = cameraResolution;
		Log.i(TAG, "Anteprima: " + cameraResolution + ", foto: " + pictureResolution);
	}

	/**
	 * Imposta sulla fotocamera aperta le dimensioni scelte e la messa a fuoco automatica (o EDOF) se c'e'.
	 */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		parameters.setPictureSize(pictureResolution.x, pictureResolution.y);

		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
			}
		}
		camera.setParameters(parameters);
		// lo schermo e' verticale, il sensore orizzontale
		camera.setDisplayOrientation(90);
		focusMode = parameters.getFocusMode();
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	/**
	 * @return la modalita' di messa a fuoco della fotocamera aperta (null se la fotocamera non la dichiara)
	 */
	public String getFocusMode() {
		return focusMode;
	}

	private Point findPreviewSize(Camera.Parameters parameters) {
		Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes(), screenResolution.x, screenResolution.y);
		return new Point(best.width, best.height);
	}

	/**
	 * L'anteprima piu' grande con le proporzioni piu' vicine a quelle di width x height
	 * (girate in orizzontale come il sensore).
	 */
	public static Camera.Size findPreviewSize(List<Camera.Size> sizes, int width, int height) {
		float ratio = (float) Math.max(width, height) / Math.min(width, height);
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			float diff = Math.abs((float) size.width / size.height - ratio);
			if (best == null || diff < bestDiff
					|| (diff == bestDiff && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	/**
	 * La foto piu' piccola alta almeno MIN_PICTURE_HEIGHT pixel, altrimenti la piu' grande.
	 */
	private Point findPictureSize(Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		Camera.Size smallestEnough = null;
		Camera.Size largest = null;
		for (Camera.Size size : sizes) {
			int area = size.width * size.height;
			if (largest == null || area > largest.width * largest.height) {
				largest = size;
			}
			if (size.height >= MIN_PICTURE_HEIGHT
					&& (smallestEnough == null || area < smallestEnough.width * smallestEnough.height)) {
				smallestEnough = size;
			}
		}
		Camera.Size chosen = smallestEnough != null ? smallestEnough : largest;
		return new Point(chosen.width, chosen.height);
	}
}
