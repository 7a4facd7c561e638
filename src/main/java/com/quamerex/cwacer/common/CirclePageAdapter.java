/*
 * Pager adapter that pads an item array with one extra page at each end so the pages can loop.
 * Each page view is inflated and added on demand and filled by CirclePageAdapterCallback. The view
 * itself serves as the page key.
 */
package com.quamerex.cwacer.common;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class CirclePageAdapter<T> extends PagerAdapter {

	T[] data;
	Activity mActivity;
	int mLayoutId;
	CirclePageAdapterCallback mCallback; // 接口回调
	
	public CirclePageAdapter(Activity pActivity, int pLayoutId, CirclePageAdapterCallback pCallback) {
		super();
		mActivity = pActivity;
		mLayoutId = pLayoutId;
		mCallback = pCallback;
	}
	
	public void setData(T[] pData) {
		data = pData;
	}

	// 首尾各多出一页用于循环：第 0 页为最后一项，最后一页为第一项
	public T getItem(int position) {
		if(data == null || data.length<=0 || position<0 || position>=(data.length+2)) return null;
		// With 3 items there are 5 pages: page 0 shows data[2], pages 1 to 3 show data[0] to
		// data[2], and page 4 shows data[0].
		int idx = ((position==0) ? (data.length-1) : ((position==getCount()-1) ? 0 : position-1));
		return data[idx];
	}
	
	@Override
	public int getCount() {
		return (data == null ? 0 : data.length+2);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mActivity.getLayoutInflater().inflate(mLayoutId, null);
		if(position>=0 && position<getCount()) {
			container.addView(v);
			T data = getItem(position);
			// An empty array still gives 2 pages, and drawItem then receives null.
			if(mCallback!=null) mCallback.drawItem(data, v, position);
		}
		
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
}
