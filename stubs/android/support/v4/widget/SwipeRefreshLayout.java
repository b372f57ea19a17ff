/*
 * Stand-in for android.support.v4.widget.SwipeRefreshLayout, which support-v4 r7 (the only support library a
 * registry serves) does not have: a layout around a list that starts a refresh when the list is pulled down from
 * its top. Only the members the app calls, and isRefreshing() that the tests read.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Contenitore di una lista (il suo unico figlio) con il "tira per aggiornare".
 * <p>Se la lista è in cima (non può scorrere verso l'alto), un trascinamento verso il basso oltre la soglia di
 * tocco passa a questo layout; quando il dito è sceso di 64dp dal punto di partenza l'aggiornamento comincia:
 * {@code setRefreshing(true)} e {@code OnRefreshListener.onRefresh()}. Mentre aggiorna, in cima si vede una barra
 * con i colori di {@link #setColorSchemeResources(int...)}; la chiude {@code setRefreshing(false)}.
 */
public class SwipeRefreshLayout extends FrameLayout {

	/** Avvisato quando l'utente tira la lista verso il basso per aggiornarla. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private int[] mColori = new int[0];
	private final Paint mPaint = new Paint();
	private final int mSoglia;
	private final float mDistanzaAttivazione;
	private final float mAltezzaBarra;
	private float mInizioY;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mSoglia = ViewConfiguration.get(context).getScaledTouchSlop();
		mDistanzaAttivazione = 64 * density;
		mAltezzaBarra = 4 * density;
	}

	/** Colori della barra di aggiornamento (risorse colore). */
	public void setColorSchemeResources(int... colorResIds) {
		mColori = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++)
			mColori[i] = getContext().getColor(colorResIds[i]);
		invalidate();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** Mostra o nasconde la barra di aggiornamento (non chiama onRefresh). */
	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** La lista può scorrere ancora verso l'alto (non è in cima). */
	private boolean listaNonInCima() {
		return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing || listaNonInCima())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInizioY = ev.getY();
			return false;
		case MotionEvent.ACTION_MOVE:
			return ev.getY() - mInizioY > mSoglia;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInizioY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!mRefreshing && !listaNonInCima() && ev.getY() - mInizioY > mDistanzaAttivazione) {
				setRefreshing(true);
				mListener.onRefresh();
			}
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mRefreshing || mColori.length == 0)
			return;
		float tratto = (float) getWidth() / mColori.length;
		for (int i = 0; i < mColori.length; i++) {
			mPaint.setColor(mColori[i]);
			canvas.drawRect(i * tratto, 0, (i + 1) * tratto, mAltezzaBarra, mPaint);
		}
	}
}
