/*
 * Shows the user's point history in two swipeable tabs, points earned and points exchanged, with a
 * TabPageIndicator bound to a ViewPager. initDisplay puts both fragments into fragmentList and
 * gives the pager an adapter that serves them by position and takes titles from TITLE. Only then
 * is the indicator attached to the pager.
 */
package com.quamerex.cwacer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.view.fragment.ExchangeRecordFragment;
import com.quamerex.cwacer.view.fragment.GetRecordFragment;
import com.quamerex.cwacer.widget.vpi.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MyPointRecordActivity extends FragmentActivity {
	private ViewPager pager;
	private TabPageIndicator indicator;

	/**
	 * The order must match fragmentList: earned records first, then exchange records. getCount uses
	 * this array's length, so both lists must have the same size.
	 */
	private int[] TITLE = { R.string.get_credit, R.string.exchange_credit };
	private List<Fragment> fragmentList = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypoint_record_activity);
		initDisplay();
	}

	private void initDisplay() {
		new HeaderUtils(this, "我的积分").setLeftImage(R.drawable.icon_return, new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fragmentList.add(new GetRecordFragment());
		fragmentList.add(new ExchangeRecordFragment());
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		pager.setAdapter(new TabPageIndicatorAdapter(getSupportFragmentManager()));
		indicator.setViewPager(pager);
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for
			// that position yet; otherwise it reuses the existing one.
			return fragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside TITLE, and because getCount returns TITLE.length,
			// positions are only 0 and 1.
			return getText(TITLE[position % TITLE.length]);
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}
	}

}
