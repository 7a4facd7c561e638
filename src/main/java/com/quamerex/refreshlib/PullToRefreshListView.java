/*
 * A vertical pull-to-refresh around a ListView; setAdapter hands the adapter straight to that
 * list.
 */
package com.quamerex.refreshlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The list receives the wrapper's XML attributes too, id included, so setId below replaces
		// the copied id.
		ListView lv = new ListView(context, attrs);
		// The XML id stays on this view alone.
		lv.setId(android.R.id.list);
		return lv;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}
}
