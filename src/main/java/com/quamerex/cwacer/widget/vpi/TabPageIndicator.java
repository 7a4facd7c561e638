package com.quamerex.cwacer.widget.vpi;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamerex.cwacer.R;

/**
 * A row of equal tabs, one per page of a ViewPager, titled by the adapter's getPageTitle.
 * Tapping a tab shows its page; the tab of the page shown is selected.
 */
public class TabPageIndicator extends LinearLayout {

	private ViewPager mViewPager;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectTab(position);
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Builds the tabs from the pager's adapter, which is set first.
	 */
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		view.addOnPageChangeListener(mPageListener);
		PagerAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setTextColor(getResources().getColorStateList(R.color.vpi_tab_text));
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			tab.setPadding(0, pad, 0, pad);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		selectTab(view.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
