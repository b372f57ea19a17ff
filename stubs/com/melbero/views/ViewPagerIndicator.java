/*
 * Stand-in for ViewPagerIndicator (com.melbero.views, library "androidviewpagerindicator"), which no registry
 * serves: a row of dots under a ViewPager, one per page, the current one marked. Dot radius and colour come from
 * the XML attributes radius and color (com.melbero.androidviewpagerindicator.R.styleable.ViewPagerIndicator).
 */
package com.melbero.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.melbero.androidviewpagerindicator.R;

/**
 * Un pallino per pagina, distanziati di un diametro; la pagina corrente ha il colore pieno, le altre lo stesso
 * colore con un terzo dell'opacità. Segue i cambi di pagina del ViewPager.
 */
public class ViewPagerIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRaggio;
	private final int mColore;
	private ViewPager mViewPager;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
		mRaggio = a.getDimension(R.styleable.ViewPagerIndicator_radius, 3 * getResources().getDisplayMetrics().density);
		mColore = a.getColor(R.styleable.ViewPagerIndicator_color, Color.WHITE);
		a.recycle();
	}

	/** Collega l'indicatore al ViewPager: mostra le sue pagine e ne segue i cambi. */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		requestLayout();
		invalidate();
	}

	private int numeroPagine() {
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return 0;
		return mViewPager.getAdapter().getCount();
	}

	/** Larghezza dei pallini: n diametri più n-1 spazi di un diametro. */
	private float larghezzaPallini(int n) {
		return n == 0 ? 0 : (2 * n - 1) * 2 * mRaggio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) Math.ceil(larghezzaPallini(numeroPagine())) + getPaddingLeft() + getPaddingRight();
		int h = (int) Math.ceil(2 * mRaggio) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = numeroPagine();
		if (n == 0)
			return;
		int corrente = mViewPager.getCurrentItem();
		int spazio = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + (spazio - larghezzaPallini(n)) / 2 + mRaggio;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < n; i++) {
			mPaint.setColor(mColore);
			if (i != corrente)
				mPaint.setAlpha(Color.alpha(mColore) / 3);
			canvas.drawCircle(x, y, mRaggio, mPaint);
			x += 4 * mRaggio;
		}
	}

	@Override
	public void onPageSelected(int position) {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
