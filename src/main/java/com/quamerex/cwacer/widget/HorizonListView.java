/*
 * Each layout places child i at x = i * width, so scrollX / width is the index of the page at the
 * left edge. Children are rebuilt from the adapter only when a data change has been flagged; the
 * observer raises that flag, and setAdapter fires the observer itself. Touch events go to a
 * GestureDetector. Drags move the scroll position directly, while flings and releases pick a
 * target page for settle, which starts the Scroller that computeScroll then follows frame by
 * frame. Every change of position passes through reportScroll, which calls the listener only when
 * the visible pages change, unless it is told to report anyway.
 */
package com.quamerex.cwacer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Horizontal list whose items are each as wide and high as the list, one page per item. A drag
 * moves the pages; on release, or with a fling, it settles on the nearest or the next page. A tap
 * goes to the OnItemClickListener.
 */
public class HorizonListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {

		enum ScrollState {
			SCROLL_STATE_TOUCH_SCROLL
		}

		/** Called with SCROLL_STATE_TOUCH_SCROLL when a drag starts. */
		void onScrollStateChanged(HorizonListView view, ScrollState scrollState);

		/**
		 * Called after a layout, whenever the visible pages change, and once when a drag
		 * starts (after onScrollStateChanged with SCROLL_STATE_TOUCH_SCROLL).
		 */
		void onScroll(HorizonListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private ListAdapter mAdapter;
	private OnScrollListener mOnScrollListener;
	private boolean mDragging;
	private boolean mDataChanged;
	/**
	 * Starting at -1 keeps these from matching any computed value, since reportScroll only
	 * produces values of 0 or more, so the first real report always reaches the listener.
	 */
	private int mFirstVisible = -1, mVisibleCount = -1;
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	/**
	 * Any adapter change flags a full rebuild of the children for the next layout.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

	};

	public HorizonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A finger going down stops any running settle animation and clears the drag flag,
				// so the next scroll event counts as the start of a new drag.
				mScroller.forceFinished(true);
				mDragging = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!mDragging) {
					mDragging = true;
					if (mOnScrollListener != null) {
						mOnScrollListener.onScrollStateChanged(HorizonListView.this, OnScrollListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
					}
					reportScroll(true);
				}
				// distanceX is the movement since the previous event and is positive when the
				// finger moves left, so adding it moves the content with the finger; the result is
				// kept between 0 and maxScrollX().
				scrollTo(Math.max(0, Math.min(getScrollX() + (int) distanceX, maxScrollX())), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Integer division gives the page whose left edge is at or before the scroll
				// position. A leftward fling (negative velocity) goes to the page after it, a
				// rightward one to that page itself. For example, with width 100 and scrollX 250
				// the page is 2: a left fling settles on 3, a right fling on 2.
				int page = getWidth() == 0 ? 0 : getScrollX() / getWidth();
				settle(velocityX < 0 ? page + 1 : page);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap's x plus the scroll offset, divided by the width, gives the page under
				// the finger. Child index equals adapter position because the children are added
				// in adapter order.
				int position = getWidth() == 0 ? -1 : (int) (e.getX() + getScrollX()) / getWidth();
				if (mAdapter != null && position >= 0 && position < getChildCount()) {
					performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// Called directly so the children are rebuilt even when the new adapter itself reports no
		// change.
		mObserver.onChanged();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	public View getSelectedView() {
		return getWidth() == 0 ? null : getChildAt(getScrollX() / getWidth());
	}

	@Override
	public void setSelection(int position) {
		scrollTo(Math.max(0, Math.min(position * getWidth(), maxScrollX())), 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left, height = bottom - top;
		// Captured before the flag is reset, so the reportScroll call below still forces a report
		// after a rebuild.
		boolean dataChanged = mDataChanged;
		if (mDataChanged) {
			mDataChanged = false;
			// All old children are dropped and every item view is created again with a null
			// convertView, so no view is reused.
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				addViewInLayout(mAdapter.getView(i, null, this), -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Exact specs make each page exactly as large as the list.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(i * width, 0, (i + 1) * width, height);
		}
		// When items shrink or the width changes, the scroll position can point past the last
		// page, so it is pulled back.
		if (getScrollX() > maxScrollX()) {
			scrollTo(maxScrollX(), 0);
		}
		reportScroll(dataChanged);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGesture.onTouchEvent(event);
		int action = event.getActionMasked();
		// A fling has already started settling; anything else settles on the nearest page.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			// Adding half a width rounds to the nearest page. With width 100 and scrollX 160: (160
			// + 50) / 100 = 2.
			settle(getWidth() == 0 ? 0 : (getScrollX() + getWidth() / 2) / getWidth());
		}
		return handled;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation has ended, which stops the redraw
		// loop that settle started.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every position change, whether from a drag, the animation or scrollTo, is checked
		// against the last report.
		reportScroll(false);
	}

	/** Scrolls smoothly to the given page (kept within the pages there are). */
	private void settle(int page) {
		// Clamping keeps a fling past the last page, or before the first, on an existing page.
		int target = Math.max(0, Math.min(page * getWidth(), maxScrollX()));
		mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		postInvalidate();
	}

	private int maxScrollX() {
		// The left edge of the last page; 0 when there are one or no children.
		return Math.max(0, (getChildCount() - 1) * getWidth());
	}

	private void reportScroll(boolean always) {
		int width = getWidth();
		if (width == 0) {
			return;
		}
		int total = getChildCount();
		int first = Math.min(getScrollX() / width, Math.max(0, total - 1));
		// One page is visible when the scroll position is exactly on a page edge or on the last
		// page, otherwise parts of two. With width 100 and 3 children: scrollX 150 gives first 1
		// and visible 2; scrollX 200 gives first 2 and visible 1.
		int visible = total == 0 ? 0 : (getScrollX() % width == 0 || first == total - 1 ? 1 : 2);
		if (always || first != mFirstVisible || visible != mVisibleCount) {
			mFirstVisible = first;
			mVisibleCount = visible;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(this, first, visible, total);
			}
		}
	}
}
