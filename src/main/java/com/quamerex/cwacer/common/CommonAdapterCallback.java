/*
 * Draws an item into its view and supplies the string id that adapters match items by.
 */
package com.quamerex.cwacer.common;

import android.view.View;
import android.view.ViewGroup;

public interface CommonAdapterCallback<T> {
	
	public void drawItemView( T data, int position, View view, ViewGroup parent );
	public String getId( T data );
		
}
