/*
 * Backs an adapter view with an ArrayList of items and draws each row through a
 * CommonAdapterCallback. Callers page data in with addItems, mark the end with setComplete, and
 * restart with clearItems, which also resets the flag. None of these notify the view, so calling
 * notifyDataSetChanged is left to the caller.
 */
package com.quamerex.cwacer.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CircleGalleryAdapter<T> extends BaseAdapter {
	
	private Activity mActivity;
    private LayoutInflater mInflater;
    private int mItemLayoutId = 0;
    private boolean mIsComplete = false; // 是否加载到最后
    private ArrayList<T> dataList = new ArrayList<T>();
    private CommonAdapterCallback<T> mCallback; // 接口回调
    
    public CircleGalleryAdapter(Activity activity, int itemLayoutId, CommonAdapterCallback<T> callback) {
		super();
		this.mActivity = activity;
		this.mItemLayoutId = itemLayoutId;
		this.mCallback = callback;
		this.mInflater = LayoutInflater.from(activity);
	}

	/**
	 * Returns the live list, so changes made through it change what the adapter shows.
	 */
	public ArrayList<T> getList(){
    	return this.dataList;
    }
	
	public boolean isComplete() { return mIsComplete; }
	
	public void setComplete() { this.mIsComplete = true; }
    
	public void clearItems() { this.dataList.clear(); mIsComplete = false; }
	
	public void addItems(List<T> data) { this.dataList.addAll(data); }
	
    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return position<0 || position>=getCount() ? null : dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// A new view is inflated on every call and convertView is not reused; an out-of-range
    	// position gives null data and an undrawn view.
    	View v =  mInflater.inflate(mItemLayoutId, null);
    	T data = getItem(position);
    	if(data!=null && mCallback!=null) mCallback.drawItemView(data, position, v, parent);
		return v;
    }
}
