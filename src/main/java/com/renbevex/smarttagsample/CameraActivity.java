/*
 * Full-screen landscape activity that hosts a CamPrevView with an OverlayView stacked on top, and
 * hands the first bitmap the preview delivers back to the calling activity as its result.
 */
package com.renbevex.smarttagsample;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class CameraActivity extends Activity
{

    private CamPrevView mCameraView;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must run before setContentView below, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout l = new LinearLayout(this);
        l.setHorizontalGravity(Gravity.CENTER);
        mCameraView = new CamPrevView(this);

        // カメラのコールバック設定
        mCameraView.setOnGetPicureCallback(new CamPrevView.GetPictureCallback() {

            @Override
            public void onBitmapTaken(Bitmap bitmap)
            {
                Intent intent = new Intent();
                // The bitmap travels as a Parcelable extra under "BITMAP", and the calling
                // activity receives it together with RESULT_OK.
                intent.putExtra("BITMAP", bitmap);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        l.addView(mCameraView);
        setContentView(l);
        // Added after setContentView so the overlay fills the window and draws over the camera
        // preview.
        OverlayView overlay = new OverlayView(this);
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    };
}
