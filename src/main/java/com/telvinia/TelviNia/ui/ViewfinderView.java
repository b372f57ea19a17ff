package com.telvinia.TelviNia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.telvinia.TelviNia.utils.camera.CameraManager;

/**
 * Sta sopra l'anteprima della fotocamera: scurisce tutto fuori dalla cornice della carta e ne disegna il bordo.
 */
public final class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xFFFFFFFF;
	private static final float FRAME_STROKE_DP = 2f;

	private final Paint paint;
	private final float frameStroke;
	private CameraManager cameraManager;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		frameStroke = FRAME_STROKE_DP * getResources().getDisplayMetrics().density;
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	/** Ridisegna la cornice (dopo che la fotocamera e' stata configurata). */
	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cameraManager == null) {
			return;
		}
		Rect frame = cameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		disegnaCornice(canvas, frame, paint, frameStroke);
	}

	/** Scurisce la tela fuori dalla cornice e ne disegna il bordo */
	public static void disegnaCornice(Canvas canvas, Rect frame, Paint paint, float stroke) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);
	}
}
