package com.quamerex.refreshlib;

/**
 * Called when a refreshable view scrolls past its edge. Pulls are taken from the touch events in
 * PullToRefreshBase, and the loading views are plain text that do not bounce, so an overscroll
 * adds nothing here.
 */
public final class OverscrollHelper {

	public static void overScrollBy(final PullToRefreshBase<?> view, final int deltaX, final int scrollX,
			final int deltaY, final int scrollY, final boolean isTouchEvent) {
	}
}
