/*
 * Lays out a header text, the refreshable view and a footer text in a LinearLayout, and turns a
 * drag past an edge into a refresh. onInterceptTouchEvent watches touches bound for the child and
 * takes over once the finger passes the touch slop toward an edge the child can't scroll past.
 * onTouchEvent then updates the header or footer label and, on release, compares the pull with the
 * threshold. A refresh blocks all touch handling until onRefreshComplete() clears mRefreshing.
 */
package com.quamerex.refreshlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a scrollable view (T) between a header and a footer. Dragging the view further than its
 * start (top) or end (bottom) and letting go calls the OnRefreshListener2, as far as the Mode
 * allows; the header or footer shows the state until onRefreshComplete(). Children given in XML
 * go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Distance dragged per pixel the pull counts. */
	static final float FRICTION = 2.0f;

	/** Pull, in dp, that refreshes when let go. */
	static final int PULL_DISTANCE_DP = 48;

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	/** The loading views here are plain text, so there is no animation to choose. */
	public enum AnimationStyle {
	}

	public enum Orientation {
		VERTICAL, HORIZONTAL
	}

	/**
	 * The method is chosen by the pull's direction: a start pull calls onPullDownToRefresh and an
	 * end pull calls onPullUpToRefresh.
	 */
	public interface OnRefreshListener2<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private Mode mMode = Mode.PULL_FROM_START;
	private T mRefreshableView;
	private TextView mHeaderLayout;
	private TextView mFooterLayout;
	private OnRefreshListener2<T> mOnRefreshListener;

	private boolean mRefreshing = false;
	private boolean mIsBeingDragged = false;
	/**
	 * Direction of the current drag, fixed when the drag starts; it selects the label view and the
	 * listener method.
	 */
	private boolean mPullFromStart;
	/**
	 * Position on the scroll axis at ACTION_DOWN; the slop test and the pull distance are both
	 * measured from here.
	 */
	private float mInitialMotion;
	private int mTouchSlop;
	/**
	 * Threshold in pixels: 48 dp at density 2.0 gives 96.
	 */
	private int mPullDistance;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
		this(context, mode);
	}

	private void init(Context context, AttributeSet attrs) {
		// The abstract methods run here, inside the superclass constructor and before subclass
		// field initialisers, so implementations must not depend on their own fields.
		boolean vertical = getPullToRefreshScrollDirection() == Orientation.VERTICAL;
		setOrientation(vertical ? VERTICAL : HORIZONTAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Set before the loading views are made, because their padding is a quarter of it: 24 px
		// at density 2.0.
		mPullDistance = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);

		mRefreshableView = createRefreshableView(context, attrs);
		mHeaderLayout = createLoadingLayout(context);
		mFooterLayout = createLoadingLayout(context);
		// super.addView skips the override below, which would put these views inside the
		// refreshable view.
		super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Zero size with weight 1 on the scroll axis gives the child all the space that the header
		// and footer leave.
		super.addView(mRefreshableView, -1, vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
				: new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createLoadingLayout(Context context) {
		TextView loadingLayout = new TextView(context);
		int padding = mPullDistance / 4;
		loadingLayout.setPadding(padding, padding, padding, padding);
		loadingLayout.setGravity(Gravity.CENTER);
		loadingLayout.setVisibility(View.GONE);
		return loadingLayout;
	}

	/**
	 * Children inflated inside this view belong to the refreshable view.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// ViewGroup's other addView overloads end here, so every added child, from XML or from
		// code, goes to the refreshable view or raises the exception.
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
		}
	}

	public abstract Orientation getPullToRefreshScrollDirection();

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view is scrolled to its start. */
	protected boolean isReadyForPullStart() {
		return !getRefreshableView().canScrollVertically(-1);
	}

	/** True when the refreshable view is scrolled to its end. */
	protected boolean isReadyForPullEnd() {
		return !getRefreshableView().canScrollVertically(1);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Ends the refresh that a pull started and hides its loading view.
	 */
	public void onRefreshComplete() {
		// Also called after a release short of the threshold and after a cancel, only to hide the
		// label.
		mRefreshing = false;
		mHeaderLayout.setVisibility(View.GONE);
		mFooterLayout.setVisibility(View.GONE);
	}

	private float getMotion(MotionEvent event) {
		return getPullToRefreshScrollDirection() == Orientation.VERTICAL ? event.getY() : event.getX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While mRefreshing is set every touch passes to the child, so no second pull starts until
		// onRefreshComplete().
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotion = getMotion(event);
				mIsBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					float diff = getMotion(event) - mInitialMotion;
					// With a slop of 16 px, a 20 px move down (or right) while the child is at its
					// start begins a start pull; the end branch mirrors this for negative moves.
					if (diff > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
						mIsBeingDragged = true;
						mPullFromStart = true;
					} else if (diff < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
						mIsBeingDragged = true;
						mPullFromStart = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Nothing inside took the touch: follow it while a pull is possible.
				mInitialMotion = getMotion(event);
				mIsBeingDragged = false;
				// Accepting the DOWN only when a pull is possible is what lets the later moves
				// reach this method.
				return (mMode.permitsPullFromStart() && isReadyForPullStart())
						|| (mMode.permitsPullFromEnd() && isReadyForPullEnd());
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged) {
					return onInterceptTouchEvent(event);
				}
				// Each move rewrites the label: the release label once past the threshold,
				// otherwise the start or end pull label.
				showPull(pulledEnough(event) ? "松开刷新" : mPullFromStart ? "下拉刷新" : "上拉加载更多");
				return true;
			case MotionEvent.ACTION_UP:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					if (pulledEnough(event)) {
						refresh();
					} else {
						onRefreshComplete();
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;
					onRefreshComplete();
					return true;
				}
				break;
		}
		return false;
	}

	private boolean pulledEnough(MotionEvent event) {
		// FRICTION halves the travel, so a 96 px threshold needs 192 px from the DOWN point, slop
		// included; negating for end pulls makes an upward move count as positive.
		float pulled = (getMotion(event) - mInitialMotion) / FRICTION;
		return (mPullFromStart ? pulled : -pulled) >= mPullDistance;
	}

	private void showPull(String label) {
		TextView loadingLayout = mPullFromStart ? mHeaderLayout : mFooterLayout;
		loadingLayout.setText(label);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	private void refresh() {
		mRefreshing = true;
		// mRefreshing is set before the listener runs, so a listener may call onRefreshComplete()
		// right away.
		showPull("正在加载...");
		if (mOnRefreshListener != null) {
			if (mPullFromStart) {
				mOnRefreshListener.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener.onPullUpToRefresh(this);
			}
		}
	}
}
