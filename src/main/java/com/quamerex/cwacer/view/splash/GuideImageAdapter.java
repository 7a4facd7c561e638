/*
 * Supplies the four guide drawables to GuideActivity's list view, inflating one image row per
 * position. The list of resource ids drives getCount, while getView reads the static array at the
 * same index. After clear the count is 0, so the view asks for no rows.
 */
package com.quamerex.cwacer.view.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quamerex.cwacer.R;

import java.util.ArrayList;
import java.util.List;

public class GuideImageAdapter extends BaseAdapter {

    /**
     * Array order is page order; GuideActivity treats index 3 as the last page.
     */
    private static final int[] pics = { R.drawable.lead1, R.drawable.lead2, R.drawable.lead3, R.drawable.lead4 };

    /**
     * Filled from pics in the constructor, so it starts with four entries.
     */
    private List<Integer> list = new ArrayList<Integer>();
    private LayoutInflater mInflater;

    public GuideImageAdapter(Activity context) {

        mInflater = LayoutInflater.from(context);

        for (int i = 0; i < pics.length; i++) {
            list.add(pics[i]);
        }
    }

    public void clear() {
        list.clear();
    }

    @Override
    public int getCount() {
        return list!=null?list.size():0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Valid positions map to themselves and others to -1; with four items, position 4 gives
        // -1.
        return position >= 0 && position < getCount() ? position : -1;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = mInflater.inflate(R.layout.splash_listview_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.splashimage);

        // Reads pics directly, so position must lie in 0..3.
        image.setImageResource(pics[position]);
        return view;
    }

}
