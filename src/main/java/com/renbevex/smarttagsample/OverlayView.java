package com.renbevex.smarttagsample;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Disegna sopra l'anteprima una cornice centrata: fuori dalla cornice l'immagine e' scurita.
 */
public class OverlayView extends View
{
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;
    /** Parte della vista occupata dalla cornice. */
    private static final float FRAME_FILL = 0.8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStroke;

    public OverlayView(Context context)
    {
        super(context);
        mStroke = 2f * getResources().getDisplayMetrics().density;
    }

    @Override protected void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        int frameWidth = (int) (width * FRAME_FILL);
        int frameHeight = (int) (height * FRAME_FILL);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        Rect frame = new Rect(left, top, left + frameWidth, top + frameHeight);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStroke);
        mPaint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, mPaint);
    }
}
