package com.quamerex.refreshlib;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that allows interaction with the loading (header/footer)
 * Views of PullToRefresh. Certain properties can be set such as loading icon,
 * or text.
 *
 */
public interface ILoadingLayout {

	/**
	 * Set the text to display when the user has released and is ready for the
	 * refresh to start.
	 *
	 * @param releaseLabel
	 *            - Label to set
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set the text to display when the user has pulled and is ready for the
	 * refresh to start.
	 *
	 * @param pullLabel
	 *            - Label to set
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set the drawable used in the loading layout.
	 *
	 * @param imageDrawable
	 *            - Drawable to display
	 */
	public void setLoadingDrawable(Drawable imageDrawable);

	/**
	 * Set the text to display whilst the refresh is in progress
	 *
	 * @param refreshingLabel
	 *            - Label to set
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);
	
	
	/**
	 * Set the last updated label.
	 * 
	 * @param lastUpdatedLabel
	 */
	public void setLastUpdatedLabel(CharSequence lastUpdatedLabel);
	
	/**
	 * Set the Text Type Face.
	 * 
	 * @param tf
	 */
	public void setTextTypeface(Typeface tf);
	
}
