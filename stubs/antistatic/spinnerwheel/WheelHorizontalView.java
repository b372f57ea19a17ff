/*
 * Stand-in for antistatic.spinnerwheel.WheelHorizontalView (android-spinnerwheel), which no registry serves: the
 * horizontal wheel the layouts declare. Shows the current item; a horizontal drag moves to another item.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Rotella orizzontale.
 * <p>Trascinamento: oltre la soglia di tocco di sistema (touch slop) comincia lo scorrimento
 * ({@code onScrollingStarted}); da lì la voce corrente è quella di partenza più {@code round(-dx / larghezza)},
 * dove dx è lo spostamento orizzontale dal punto di partenza e larghezza quella della rotella (48dp se non ancora
 * misurata): il dito verso sinistra porta alla voce successiva, verso destra alla precedente, una voce ogni
 * larghezza (la prima a metà larghezza). Ogni cambio avvisa {@code onChanged(vecchia, nuova)}; al rilascio
 * {@code onScrollingFinished}. Un tocco senza trascinamento è un click (performClick).
 */
public class WheelHorizontalView extends AbstractWheel {

	private final int mSoglia;
	private float mInizioX;
	private int mVoceIniziale;
	private boolean mTrascinando;

	public WheelHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSoglia = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** I tocchi sono tutti della rotella, non delle viste della voce. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInizioX = event.getX();
			mVoceIniziale = getCurrentItem();
			mTrascinando = false;
			break;
		case MotionEvent.ACTION_MOVE:
			trascina(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			trascina(event.getX());
			if (mTrascinando) {
				mTrascinando = false;
				notifyScrollingFinished();
			} else {
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTrascinando) {
				mTrascinando = false;
				notifyScrollingFinished();
			}
			break;
		}
		return true;
	}

	/** Applica lo spostamento del dito fino a {@code x}. */
	private void trascina(float x) {
		float dx = x - mInizioX;
		if (!mTrascinando) {
			if (Math.abs(dx) <= mSoglia)
				return;
			mTrascinando = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			notifyScrollingStarted();
		}
		float larghezza = getWidth() > 0 ? getWidth() : 48 * getResources().getDisplayMetrics().density;
		setCurrentItem(mVoceIniziale + Math.round(-dx / larghezza));
	}
}
