/*
 * Shows a full-screen camera preview with a viewfinder, captures a card photo when the snap button
 * is tapped, and passes the cropped image to CardPhotoAcceptActivity. Camera start-up waits for
 * the preview surface: onResume starts InitCameraTask at once if the surface already exists, and
 * otherwise waits for surfaceChanged. The hasSurface flag and the handler field carry that state
 * across pause and resume. A captured frame comes in through savePicture, sendPicture or
 * decodeAndsendJpegBitmap, and GetPicTask then crops, rotates and PNG-encodes it off the UI
 * thread. When the accept screen returns RESULT_OK, that result is passed back to the caller and
 * this activity finishes.
 */
package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.ui.ViewfinderView;
import com.telvinia.TelviNia.utils.CaptureActivityHandler;
import com.telvinia.TelviNia.utils.FinishListener;
import com.telvinia.TelviNia.utils.Utility;
import com.telvinia.TelviNia.utils.camera.CameraConfigurationManager;
import com.telvinia.TelviNia.utils.camera.CameraManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CardPhotoPickActivityV2 extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = CardPhotoPickActivityV2.class
			.getSimpleName();

	public static final int HISTORY_REQUEST_CODE = 47820;
	// Input extra keys
	public static final String BOTTOM = "bottom";
	public static final String RIGHT = "right";
	public static final String TOP = "top";
	public static final String LEFT = "left";
	public static final String ID = "id";
	// Raw byte stream key
	public static final String RAW_BYTES = "raw_bytes";

	static final String BITMAP = "bitmap";
	/**
	 * Not assigned in this class; savePicture dereferences it, so it must hold a value before that
	 * call.
	 */
	public static Point cameraResolution;
	protected static final String FILE_NAME = "filename";
	/**
	 * Both flags are read from the launching intent and forwarded to the accept screen; GetPicTask
	 * uses them to choose the request code.
	 */
	protected static final String FRONTE = "fronte";
	protected static final String RETRO = "retro";

	private TextView autofocus;
    private Typeface FolksBold;
    private TextView title;

	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True from the first surfaceChanged until surfaceDestroyed or onPause; onResume uses it to
	 * choose between starting the camera at once and waiting for the callback.
	 */
	private boolean hasSurface;
	private CameraManager cameraManager;
	private ImageView snapView;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private boolean isFronte;
	private boolean isRetro;
	/**
	 * Holds the most recently captured picture bytes; GetPicTask reads this field on its
	 * background thread, so a newer capture overwrites the one pending.
	 */
	private byte[] mBuffer;
	private String id;

	ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_capture_portrait);

		isFronte = getIntent().getBooleanExtra(FRONTE, false);
		isRetro = getIntent().getBooleanExtra(RETRO, false);
		id = getIntent().getStringExtra(ID);

		title = (TextView) findViewById(R.id.title);
		autofocus = (TextView) findViewById(R.id.autofocus);
		autofocus.setVisibility(View.GONE);

        ImageButton leftMenuButton = (ImageButton) findViewById(R.id.left_menu);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

		hasSurface = false;

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		snapView = (ImageView) findViewById(R.id.snap_view);

		snapView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picture is delivered through handler under the R.id.capture message id;
				// handler and cameraManager are set by InitCameraTask.onPreExecute.
				cameraManager.requestPictureFrame(handler, R.id.capture);
			}
		});

		handler = null;

		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();

		WindowManager w = this.getWindowManager();
		Display d = w.getDefaultDisplay();

		int width = d.getWidth();

		// Keeps the snap button square at 12% of screen width; for example, a 1080 px wide display
		// gives 129.6, truncated to 129 px.
		snapView.getLayoutParams().width = (int) (width * 0.12);
		snapView.getLayoutParams().height = (int) (width * 0.12);

		snapView.requestLayout();

        FolksBold = Typeface.createFromAsset(getAssets(), "Folks-Bold.ttf");

        // If both flags are set, the retro title wins because it is applied second.
        if (isFronte) {
			title.setText("Foto fronte");
		}
		if (isRetro) {
			title.setText("Foto retro");
		}

        title.setTypeface(FolksBold);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists and no surface callback will come; init the camera here.
			new InitCameraTask().execute();

		} else {
			// Install the callback and wait for surfaceChanged() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		// The handler quits before the driver is closed, so no capture messages reach a closed
		// camera; nulling it also tells a running InitCameraTask that a pause happened.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}

		// Clearing the flag and the callback makes the next onResume register the callback again
		// and wait for surfaceChanged.
		if (hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);

			hasSurface = false;
		}

		if (cameraManager != null) {
			cameraManager.closeDriver();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_FOCUS
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Handle these events so they don't launch the Camera app
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only logs here; camera start-up is left to surfaceChanged, which sets hasSurface.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG,
					"*** WARNING *** surfaceCreated() gave us a null surface!");
		}
	}

	/**
	 * Resetting the flag lets the next surfaceChanged start the camera again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        // surfaceChanged can fire several times for one surface; the guard ensures that only the
        // first call starts InitCameraTask.
        if (!hasSurface) {
            hasSurface = true;
            new InitCameraTask().execute();
        }
	}

	/**
	 * Runs on InitCameraTask's background thread, so failures are posted with runOnUiThread
	 * because dialogs must be shown from the UI thread.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			runOnUiThread(cameraError);
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			runOnUiThread(cameraError);
		}

	}

	private final Runnable cameraError = new Runnable() {
		public void run() {
			displayFrameworkBugMessageAndExit();
		}
	};

	/**
	 * Both the OK button and cancelling hand the activity to FinishListener.
	 */
	private void displayFrameworkBugMessageAndExit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("Errore");
		builder.setPositiveButton(android.R.string.ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	/**
	 * Does nothing while handler is null, that is, before InitCameraTask has started or after
	 * onPause.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Stores the frame in mBuffer rather than passing it to the task, so GetPicTask processes
	 * whatever mBuffer holds when its background step runs.
	 */
	public void sendPicture(byte[] source, int width, int height) {
		mBuffer = source;
		new GetPicTask().execute();
	}

	/**
	 * Treats the buffer as an NV21 preview frame of x by y pixels and JPEG-encodes, at quality 80,
	 * only the framing rectangle given in preview coordinates.
	 */
	public byte[] getPic(int x, int y, byte[] mBuffer) {
		System.gc();
		YuvImage yuvimage = new YuvImage(mBuffer, ImageFormat.NV21, x, y, null);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		Rect r = cameraManager.getFramingRectInPreview();
		yuvimage.compressToJpeg(r, 80, outStream);
		byte[] b = outStream.toByteArray();
		System.gc();
		return b;
	}

	/**
	 * Decodes the picture, scales it via Utility with a target height of 640, crops the framing
	 * rectangle computed for that scaled size, rotates the crop 90 degrees and returns it as PNG
	 * bytes.
	 */
	public byte[] getBitmap(byte[] data) {
		System.gc();

		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		Bitmap bitmap = Utility.resizeRectBitmapFromHeight(b, 640);

		Rect r = cameraManager.getFramingRectInPicture(bitmap.getWidth(),
				bitmap.getHeight());


        Log.d(TAG, "Original size: "  + bitmap.getWidth() + "x" + bitmap.getHeight());
        Log.d(TAG, "Region position: "  + r.left + "x" + r.top);
        Log.d(TAG, "Region size size: "  + r.width() + "x" + r.height());

		// The rectangle must lie inside the scaled bitmap, otherwise createBitmap throws
		// IllegalArgumentException.
		Bitmap bit = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(),
				r.height());
		Matrix matrix = new Matrix();
		// A positive angle rotates clockwise on screen, and the width and height swap: a 500x300
		// crop becomes 300x500.
		matrix.postRotate(90);
		Bitmap rBit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),
				bit.getHeight(), matrix, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		rBit.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bytes = stream.toByteArray();
		bitmap.recycle();
		b.recycle();
		System.gc();
		return bytes;
	}

	/**
	 * A null source is ignored; otherwise the picture goes through the same GetPicTask path as
	 * sendPicture.
	 */
	public void savePicture(byte[] source) {
		mBuffer = source;
		if (mBuffer != null) {
			sendPicture(mBuffer, cameraResolution.x, cameraResolution.y);
		}
	}

	/**
	 * The intent is always built, but the accept screen is started only when source is non-null,
	 * with request code 0.
	 */
	public void sendJpegPicture(byte[] source) {
		Intent intent = new Intent(this, CardPhotoAcceptActivity.class);
		intent.putExtra(RAW_BYTES, source);
		intent.putExtra(FRONTE, isFronte);
		intent.putExtra(RETRO, isRetro);
		intent.putExtra(ID, id);
		if (source != null)
			startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so every request code used here is handled alike; any result
		// other than RESULT_OK leaves this screen open for another capture.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Passes the bitmap as a Parcelable under BITMAP instead of as raw bytes.
	 */
	public void sendJpegBitmap(Bitmap b) {
		Bundle b1 = new Bundle();
		b1.putParcelable(BITMAP, b);
		Intent intent = new Intent(this, CardPhotoAcceptActivity.class);
		intent.putExtras(b1);
		intent.putExtra(FRONTE, isFronte);
		intent.putExtra(RETRO, isRetro);
		intent.putExtra(ID, id);

		startActivityForResult(intent, 0);
	}

	public void decodeAndsendJpegBitmap(byte[] data) {
		mBuffer = data;
		new GetPicTask().execute();
	}

	/**
	 * Writes a PNG to the external storage root, then registers the file with MediaStore; I/O
	 * errors are only printed.
	 */
	private void saveBitmap(Bitmap bmp, String name) {
		String path = Environment.getExternalStorageDirectory().toString();
		OutputStream fOut = null;
		File file = new File(path, name);
		try {
			fOut = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
			fOut.close();
			MediaStore.Images.Media.insertImage(getContentResolver(),
					file.getAbsolutePath(), file.getName(), file.getName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * onPreExecute creates the manager and handler on the UI thread before the driver is opened in
	 * the background; onPostExecute then draws the viewfinder and removes the progress dialog.
	 */
	class InitCameraTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		/**
		 * Remembers the handler this task created, so the background step can tell whether onPause
		 * cleared the activity's handler in the meantime.
		 */
		CaptureActivityHandler taskHandler;

        @Override
        protected Void doInBackground(Void... arg0) {
            initCamera(surfaceHolder);
            // in pausa intanto (onPause ha tolto il gestore): la fotocamera aperta qui si lascia
            if (handler == taskHandler)
                taskHandler.init();
            else
                cameraManager.closeDriver();
            return null;
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(CardPhotoPickActivityV2.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progressDialog.show();

			// A new CameraManager is created on every start-up, and the viewfinder receives it
			// before onPostExecute draws.
			cameraManager = new CameraManager(getApplication());

			viewfinderView
					.setCameraManager(cameraManager);

			handler = taskHandler = new CaptureActivityHandler(CardPhotoPickActivityV2.this,
					cameraManager);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			drawViewfinder();

			String fm = CameraConfigurationManager.getInstance(
					CardPhotoPickActivityV2.this).getFocusMode();
			// The autofocus label is shown only for auto or EDOF focus modes; a null mode leaves
			// it hidden.
			if (fm != null
					&& (fm.equals(Camera.Parameters.FOCUS_MODE_AUTO) || fm
							.equals(Camera.Parameters.FOCUS_MODE_EDOF))) {
				autofocus.setVisibility(View.VISIBLE);
			}

			progressDialog.dismiss();
		}
	}

	/**
	 * Turns mBuffer into cropped PNG bytes in the background and then opens the accept screen with
	 * them.
	 */
	class GetPicTask extends AsyncTask<Void, Void, Void> {
		boolean running;
		ProgressDialog progressDialog;
        byte[] imageBytes;
		private Intent intent;

		@Override
		protected Void doInBackground(Void... arg0) {
            imageBytes = getBitmap(mBuffer);
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            running = true;

            // The intent is built on the UI thread with the side flags and ID; the image bytes are
            // added only after the background step.
            intent = new Intent(CardPhotoPickActivityV2.this, CardPhotoAcceptActivity.class);
            intent.putExtra(FRONTE, isFronte);
            intent.putExtra(RETRO, isRetro);
            intent.putExtra(ID, id);

			progressDialog = new ProgressDialog(CardPhotoPickActivityV2.this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.dismiss();

            // If neither FRONTE nor RETRO is set, no screen is launched even when bytes exist.
            if (imageBytes != null) {
                intent.putExtra(RAW_BYTES, imageBytes);
                if (isFronte)
                    startActivityForResult(intent, CardEditActivity.REQUEST_PICK_PHOTO_FRONT);
                else if (isRetro)
                    startActivityForResult(intent, CardEditActivity.REQUEST_PICK_PHOTO_RETRO);
            }
		}
	}
}
