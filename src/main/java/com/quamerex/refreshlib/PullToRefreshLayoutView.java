/*
 * Pull-to-refresh container whose refreshable view is an inner FrameLayout that hosts exactly one
 * ViewGroup child. The inner layout hands each touch event straight to that child. When a
 * descendant consumes a DOWN or MOVE, it asks ancestors not to intercept, so nested scrollers keep
 * the gesture, and it lifts that request on UP or CANCEL. The inner and outer classes share the
 * tracked child and two flags. The readiness checks read a scroll offset to tell the base class
 * when a pull may start at either end.
 */
package com.quamerex.refreshlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class PullToRefreshLayoutView extends PullToRefreshBase<ViewGroup> {

	/**
	 * Set once by the inner layout's addView; null until a child is added, which makes both
	 * readiness checks return false.
	 */
	private ViewGroup mRefreshableLayout = null;
	/**
	 * Cleared before each dispatch and set by the child's own OnTouchListener, so true means the
	 * event reached the child itself.
	 */
	private boolean mRefreshableTouchEvent = false;
	/**
	 * Toggled through EnableRefreshableTouchEvent; when false, the inner layout never changes
	 * disallow-intercept requests.
	 */
	private boolean mRefreshableEnableTouchEvent = true;

	final class InternalLayoutView extends FrameLayout {

		public InternalLayoutView(Context context, AttributeSet attrs) {
			super(context);
		}

		@Override
		public void addView(View child, int index,
				android.view.ViewGroup.LayoutParams params) {
			// A second child, whether inflated or added in code, throws, so the tracked child
			// never changes after the first add.
			if (mRefreshableLayout != null) {
				throw new UnsupportedOperationException(
						"PullToRefreshLayoutView can host only one direct child");
			}

			// Null and non-ViewGroup children fall to the else branch and throw.
			if (child != null && child instanceof ViewGroup) {
				super.addView(child, index, params);

				mRefreshableLayout = (ViewGroup) child;
				// Replaces any OnTouchListener the child already had; returning false only records
				// the event and lets the child's own handling run.
				mRefreshableLayout.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mRefreshableTouchEvent = true;
						return false;
					}

				});
			} else {
				throw new UnsupportedOperationException(
						"PullToRefreshLayoutView can host only ViewGroupd child");
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// With no child yet, no event is consumed here.
			if (mRefreshableLayout == null) {
				return false;
			}

			mRefreshableTouchEvent = false;
			// The child gets the event directly, bypassing FrameLayout's own dispatch, so this
			// layout never intercepts or handles touches itself.
			boolean consumed = mRefreshableLayout.dispatchTouchEvent(ev);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mRefreshableEnableTouchEvent) {
					mRefreshableLayout
							.requestDisallowInterceptTouchEvent(false);
					requestDisallowInterceptTouchEvent(false);
				}
				break;

			case MotionEvent.ACTION_DOWN:
				// An unconsumed DOWN still returns true so the rest of the gesture keeps arriving
				// here; a consumed DOWN falls through to the MOVE case.
				if (!consumed) {
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				// A descendant consumed the event (consumed is true and the listener did not fire), so
				// ancestors are stopped from intercepting and the inner scroller keeps the
				// gesture. EnableRefreshableTouchEvent(false) turns this off.
				if (mRefreshableEnableTouchEvent && consumed && !mRefreshableTouchEvent) {
					mRefreshableLayout
							.requestDisallowInterceptTouchEvent(true);
					requestDisallowInterceptTouchEvent(true);
				}
				break;
			default:
				break;
			}

			return consumed;
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
				int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// Returns super's value unchanged; OverscrollHelper gets the outer view and the deltas
			// in x, scrollX, y, scrollY order.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY,
					scrollX, scrollY, scrollRangeX, scrollRangeY,
					maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverscrollHelper.overScrollBy(PullToRefreshLayoutView.this, deltaX,
					scrollX, deltaY, scrollY, isTouchEvent);

			return returnValue;
		}

	}

	public PullToRefreshLayoutView(Context context) {
		super(context);
	}

	public PullToRefreshLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayoutView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshLayoutView(Context context, Mode mode,
			AnimationStyle animStyle) {
		super(context, mode, animStyle);
	}

	public void EnableRefreshableTouchEvent(boolean enabled) {
		mRefreshableEnableTouchEvent = enabled;
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		// Any orientation other than VERTICAL maps to HORIZONTAL.
		return getOrientation() == VERTICAL ? Orientation.VERTICAL
				: Orientation.HORIZONTAL;
	}

	@Override
	protected ViewGroup createRefreshableView(Context context, AttributeSet attrs) {
		final ViewGroup scrollView;

		scrollView = new InternalLayoutView(context, attrs);
		scrollView.setId(R.id.scrollview);

		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		if (mRefreshableLayout != null) {
			View scrollViewChild = mRefreshableLayout;
			switch (getPullToRefreshScrollDirection()) {
			case VERTICAL:
				// For a ScrollView child its first child is taken, so getParent() below is the
				// ScrollView and that offset is read; for any other child the parent is this inner
				// layout, and its own offset is read.
				if (scrollViewChild instanceof ScrollView) {
					scrollViewChild = mRefreshableLayout.getChildAt(0);
				}

				// An empty ScrollView leaves this null, and the method returns false.
				if (scrollViewChild != null) {
					return ((View) scrollViewChild.getParent()).getScrollY() == 0;
				}
				break;
			case HORIZONTAL:
				if (scrollViewChild instanceof HorizontalScrollView) {
					scrollViewChild = mRefreshableLayout.getChildAt(0);
				}

				if (scrollViewChild != null) {
					return ((View) scrollViewChild.getParent()).getScrollX() == 0;
				}
				break;
			}
		}
		return false;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		if (mRefreshableLayout != null) {
			View scrollViewChild = mRefreshableLayout;
			switch (getPullToRefreshScrollDirection()) {
			case VERTICAL:
				if (scrollViewChild instanceof ScrollView) {
					scrollViewChild = mRefreshableLayout.getChildAt(0);
				}

				if (scrollViewChild != null) {
					// Example: a ScrollView 800 high with content 2000 high is ready for a pull
					// from the end once scrollY reaches 2000 - 800 = 1200.
					return ((View) scrollViewChild.getParent()).getScrollY() >= (scrollViewChild
							.getHeight() - ((View) scrollViewChild.getParent())
							.getHeight());
				}
				break;
			case HORIZONTAL:
				if (scrollViewChild instanceof HorizontalScrollView) {
					scrollViewChild = mRefreshableLayout.getChildAt(0);
				}

				if (scrollViewChild != null) {
					return ((View) scrollViewChild.getParent()).getScrollX() >= (scrollViewChild
							.getWidth() - ((View) scrollViewChild.getParent())
							.getWidth());
				}
				break;
			}
		}
		return false;
	}
}
