/*
 * Shows a live camera preview on a SurfaceView and turns a tap into a still photo. The surface
 * callbacks drive the camera: surfaceCreated opens it and binds the holder, surfaceChanged picks a
 * preview size for the new surface and starts the preview, and surfaceDestroyed stops and releases
 * it. A touch-up goes through performClick, which takes a picture only while previewing. The JPEG
 * bytes are decoded to a Bitmap and handed to the registered GetPictureCallback. mCamera and
 * mPreviewing are the shared state, and mCamera stays null if binding the preview display failed.
 */
package com.renbevex.smarttagsample;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telvinia.TelviNia.utils.camera.CameraConfigurationManager;

import java.io.IOException;

/**
 * Anteprima della fotocamera: un tocco scatta la foto, che viene decodificata e passata al GetPictureCallback.
 */
public class CamPrevView extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = CamPrevView.class.getSimpleName();

    /** Riceve la foto scattata. */
    public interface GetPictureCallback
    {
        void onBitmapTaken(Bitmap bitmap);
    }

    private Camera mCamera;
    private boolean mPreviewing;
    private GetPictureCallback mCallback;

    public CamPrevView(Context context)
    {
        super(context);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Push-buffer type is what camera preview surfaces need on older platforms; newer ones set
        // it automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setOnGetPicureCallback(GetPictureCallback callback)
    {
        mCallback = callback;
    }

    @Override public void surfaceCreated(SurfaceHolder holder)
    {
        mCamera = Camera.open();
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w(TAG, "Anteprima non disponibile", e);
            // Releases the camera when no preview can be shown; the null makes surfaceChanged and
            // performClick do nothing.
            mCamera.release();
            mCamera = null;
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (mCamera == null) {
            return;
        }
        // The preview must be stopped before its size can be changed.
        if (mPreviewing) {
            mCamera.stopPreview();
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = CameraConfigurationManager.findPreviewSize(params.getSupportedPreviewSizes(), width, height);
        params.setPreviewSize(size.width, size.height);
        mCamera.setParameters(params);
        mCamera.startPreview();
        mPreviewing = true;
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Consumes every event, ACTION_DOWN included, so the view keeps receiving the gesture up
        // to ACTION_UP.
        return true;
    }

    /** Un tocco sull'anteprima scatta la foto. */
    @Override public boolean performClick()
    {
        super.performClick();
        if (mCamera != null && mPreviewing) {
            // Cleared before the shot so a second tap cannot start another capture; the camera
            // stops its preview after takePicture, and it starts again only on the next
            // surfaceChanged.
            mPreviewing = false;
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override public void onPictureTaken(byte[] data, Camera camera)
                {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (mCallback != null) {
                        mCallback.onBitmapTaken(bitmap);
                    }
                }
            });
        }
        return true;
    }
}
