/*
 * Stand-in for antistatic.spinnerwheel.AbstractWheel (android-spinnerwheel), which no registry serves: a wheel
 * of items given by an adapter. Only the members the app calls. This one shows the current item (the adapter's
 * view for it, centred); the subclass turns drags into item changes.
 */
package antistatic.spinnerwheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

/**
 * Rotella: tiene la voce corrente, mostra la vista che l'adapter dà per quella voce e avvisa gli ascoltatori.
 * Ciclica: gli indici oltre i limiti ricominciano dall'altro capo; non ciclica: si fermano al primo o all'ultimo.
 */
public abstract class AbstractWheel extends FrameLayout {

	private AbstractWheelTextAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private View mItemView;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
	}

	/** Imposta le voci; la voce corrente resta quella se esiste ancora, altrimenti diventa l'ultima. */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = Math.max(0, Math.min(mCurrentItem, adapter.getItemsCount() - 1));
		mItemView = null;
		mostraVoce();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Porta la rotella sulla voce {@code index} e, se cambia, lo dice agli ascoltatori dei cambi. */
	public void setCurrentItem(int index) {
		int count = mAdapter.getItemsCount();
		if (count == 0)
			return;
		if (mCyclic)
			index = ((index % count) + count) % count;
		else
			index = Math.max(0, Math.min(index, count - 1));
		if (index == mCurrentItem)
			return;
		int old = mCurrentItem;
		mCurrentItem = index;
		mostraVoce();
		for (OnWheelChangedListener l : mChangingListeners)
			l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/** Per le sottoclassi: è cominciato un trascinamento. */
	protected void notifyScrollingStarted() {
		for (OnWheelScrollListener l : mScrollingListeners)
			l.onScrollingStarted(this);
	}

	/** Per le sottoclassi: il trascinamento è finito. */
	protected void notifyScrollingFinished() {
		for (OnWheelScrollListener l : mScrollingListeners)
			l.onScrollingFinished(this);
	}

	/** Mette al centro la vista dell'adapter per la voce corrente (riusando quella di prima). */
	private void mostraVoce() {
		if (mAdapter.getItemsCount() == 0) {
			removeAllViews();
			mItemView = null;
			return;
		}
		View v = mAdapter.getItem(mCurrentItem, mItemView, this);
		if (v != mItemView) {
			removeAllViews();
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			addView(v, lp);
			mItemView = v;
		}
	}
}
