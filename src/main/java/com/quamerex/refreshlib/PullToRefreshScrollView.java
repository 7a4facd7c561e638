/*
 * A vertical pull-to-refresh around a ScrollView built from the wrapper's XML attributes, with
 * setId replacing the copied id; the base class's default top and bottom checks suit it unchanged.
 */
package com.quamerex.refreshlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs);
		// The XML id stays on this view alone.
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}
}
