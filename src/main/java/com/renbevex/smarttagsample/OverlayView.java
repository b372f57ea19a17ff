/*
 * Darkens the preview outside a centred frame that takes 80% of the view's width and height,
 * drawing through ViewfinderView's shared routine.
 */
package com.renbevex.smarttagsample;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.telvinia.TelviNia.ui.ViewfinderView;

/**
 * Disegna sopra l'anteprima una cornice centrata: fuori dalla cornice l'immagine e' scurita.
 */
public class OverlayView extends View
{
    /** Parte della vista occupata dalla cornice. */
    private static final float FRAME_FILL = 0.8f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStroke;

    public OverlayView(Context context)
    {
        super(context);
        // 2 dp converted to pixels, e.g. 4 px at density 2.0.
        mStroke = 2f * getResources().getDisplayMetrics().density;
    }

    @Override protected void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        // For a 1080x1920 view the frame is 864x1536, with left (1080-864)/2 = 108 and top
        // (1920-1536)/2 = 192.
        int frameWidth = (int) (width * FRAME_FILL);
        int frameHeight = (int) (height * FRAME_FILL);
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        ViewfinderView.disegnaCornice(canvas, new Rect(left, top, left + frameWidth, top + frameHeight), mPaint, mStroke);
    }
}
