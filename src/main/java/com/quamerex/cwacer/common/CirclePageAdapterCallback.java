/*
 * Fills one inflated page view with its item; data may be null.
 */
package com.quamerex.cwacer.common;

import android.view.View;

public interface CirclePageAdapterCallback<T> {
	public void drawItem(T data, View view, int position);
}
