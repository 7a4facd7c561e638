/*
 * Keeps grid items in an ArrayList drawn through CommonAdapterCallback and can redraw one visible
 * cell in place by id. refreshViewById finds the item index by id, maps it to an on-screen child
 * of the GridView, and calls drawItemView on that child without a full notifyDataSetChanged.
 */
package com.quamerex.cwacer.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class CommonGridAdapter<T> extends BaseAdapter {
	
	private Activity mActivity;
    private LayoutInflater mInflater;
    private GridView mGridView;
    private int mItemLayoutId;
    private boolean mIsComplete = false; // 是否加载到最后
    private ArrayList<T> dataList = new ArrayList<T>();
    private CommonAdapterCallback<T> mCallback; // 接口回调
    
    public CommonGridAdapter(Activity activity, GridView gridView, int itemLayoutId, CommonAdapterCallback<T> callback) {
		super();
		this.mActivity = activity;
		this.mGridView = gridView;
		this.mItemLayoutId = itemLayoutId;
		this.mCallback = callback;
		this.mInflater = LayoutInflater.from(activity);
	}
    
    public ArrayList<T> getList(){
    	return this.dataList;
    }
	
	public boolean isComplete() { return mIsComplete; }
	
	public void setComplete() { this.mIsComplete = true; }
    
	public void clearItems() { this.dataList.clear(); mIsComplete = false; }
	
	public void addItems(List<T> data) { this.dataList.addAll(data); }
	
	public interface Item<T> {
		public boolean modify(T data);
	}
	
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
		View v =  mInflater.inflate(mItemLayoutId, null);
    	T data = getItem(position);
    	// The callback is called here without a null check, so this adapter needs a non-null one.
    	if(data!=null) mCallback.drawItemView(data, position, v, parent);
		return v;
    }
    
///////////////////////更改 View 内数据相关代码////////////////////////////////////////////////////////

	public int getItemPosById(String id) {
		int idx = 0;
		for (T e : dataList) {
			// getId must not return null; ids compare ignoring case, the first match wins, and -1
			// means not found.
			if (mCallback.getId(e).equalsIgnoreCase(id)) {
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	// 只返回当前可见的 item View，不可见时返回 null
	public View getViewByIdx(int idx) {
		if(idx < 0) return null;
		
		// With first visible position 8 and 6 children, indices 8 to 13 are on screen, and index
		// 10 maps to child 2.
		if ((idx < mGridView.getFirstVisiblePosition())
				|| (idx >= mGridView.getFirstVisiblePosition() + mGridView.getChildCount())) {
			return null;
		}
				
		return mGridView.getChildAt(idx - mGridView.getFirstVisiblePosition());
	}
	
	public View getViewById(String id) {
		return getViewByIdx(getItemPosById(id));
	}
	
	/**
	 * Redraws the existing cell with the GridView as parent; nothing happens when the item is out
	 * of range or its cell is off screen.
	 */
	private void refreshItemView(T item, int idx, View view) {
		if (item != null && view != null && idx >= 0) {
			mCallback.drawItemView(item, idx, view, mGridView);
		}
	}
	
	public void refreshViewByPos(int idx) {
		if (idx >= 0) {
			refreshItemView(getItem(idx), idx, getViewByIdx(idx));
		}
	}
	
	public void refreshViewById(String id) {
		refreshViewByPos(getItemPosById(id));
	}
}
