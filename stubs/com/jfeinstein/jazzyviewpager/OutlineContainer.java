/*
 * Stand-in for OutlineContainer of JazzyViewPager (com.jfeinstein.jazzyviewpager): the FrameLayout that wraps a
 * page when outlines are drawn. The app only tests "instanceof OutlineContainer" and reads getChildAt(0).
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

public class OutlineContainer extends FrameLayout {

	public OutlineContainer(Context context) {
		super(context);
	}
}
