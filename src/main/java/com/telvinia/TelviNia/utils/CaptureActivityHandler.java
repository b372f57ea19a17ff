/*
 * Connects the camera to the card photo screen. init starts the preview, then a background thread
 * asks for auto focus with this handler and the auto_focus id. Each auto_focus message asks again
 * while the preview runs, so focus repeats in a loop, and capture messages pass their byte array
 * to the activity. quitSynchronously stops the preview and drops pending messages, which ends that
 * loop.
 */
package com.telvinia.TelviNia.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.activities.CardPhotoPickActivityV2;
import com.telvinia.TelviNia.utils.camera.CameraManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("NewApi")
public final class CaptureActivityHandler extends Handler {
	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();

	/**
	 * Receives captured bytes and gives the content resolver for saveBitmap; both uses are skipped
	 * when it is null.
	 */
	private CardPhotoPickActivityV2 activityV2;
	private final CameraManager cameraManager;

	public CaptureActivityHandler(CardPhotoPickActivityV2 activityV2,
			CameraManager cameraManager) {
		super();
		this.activityV2 = activityV2;
		this.cameraManager = cameraManager;

	}

	public void init() {
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@SuppressLint("NewApi")
	@Override
	public void handleMessage(Message message) {

		if (message.what == R.id.capture) {

			// The capture message must carry a byte array, or this cast throws ClassCastException.
			byte[] bytes = (byte[]) message.obj;

			if (activityV2 != null) {
				activityV2.decodeAndsendJpegBitmap(bytes);
			}

		} else if (message.what == R.id.auto_focus) {
			// Asks again only while previewing, so once stopPreview has run the focus loop ends.
			if (cameraManager.isPreviewing()) {
				try {
					cameraManager.requestAutoFocus(this, R.id.auto_focus);
				} catch (InterruptedException e) {
					// auto focus interrupted: nothing to do
				}
			}
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 85 to the external storage root as filename plus ".jpg"
	 * (for example "card1" gives card1.jpg), then adds it to the MediaStore image list; write
	 * failures are only printed.
	 */
	public void saveBitmap(Bitmap bmp, String filename) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root);
		File file = new File(myDir, filename + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();

			if (activityV2 != null) {

				MediaStore.Images.Media.insertImage(
						activityV2.getContentResolver(), file.getAbsolutePath(),
						file.getName(), file.getName());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void quitSynchronously() {

		cameraManager.stopPreview();

		// Clearing queued messages keeps a pending auto_focus from asking for focus after the
		// preview has stopped.
		removeMessages(R.id.capture);
		removeMessages(R.id.auto_focus);

	}

	private void restartPreviewAndDecode() {

		cameraManager.startPreview();
		// The first focus request runs on its own thread, not the caller's, and its
		// InterruptedException is ignored.
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					cameraManager.requestAutoFocus(CaptureActivityHandler.this,
							R.id.auto_focus);
				} catch (InterruptedException e) {
					// auto focus interrupted: nothing to do
				}
			}
		});

		th.start();
	}

}
