/*
 * Shows the purchase records in two tabs, a flow record page and a member record page, under a
 * header whose back icon closes the screen. initDisplay builds both fragments first, then attaches
 * the adapter to the pager and binds the tab indicator to it.
 */
package com.quamerex.cwacer.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.view.fragment.PayFlowRecordFragment;
import com.quamerex.cwacer.view.fragment.PayMemberRecordFragment;
import com.quamerex.cwacer.widget.vpi.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PayRecordActivity extends FragmentActivity {
    private TabPageIndicator indicator;
    private ViewPager pager;
    /**
     * Title order must match fragmentList order: index 0 is flow, index 1 is member.
     */
    private int[] TITLE = new int[] {R.string.pay_flow, R.string.pay_member};

    private List<Fragment> fragmentList = new ArrayList<Fragment>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mypoint_record_activity);
        initDisplay();
    }

    private void initDisplay(){

        new HeaderUtils(this, "购买记录").setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayRecordActivity.this.finish();
            }
        });
        // The fragments are added before the adapter is set below, so getItem can read them as
        // soon as the pager asks.
        fragmentList.add(new PayFlowRecordFragment());
        fragmentList.add(new PayMemberRecordFragment());

        this.pager = (ViewPager)this.findViewById(R.id.pager);
        this.indicator = (TabPageIndicator)this.findViewById(R.id.indicator);

        pager.setAdapter(new TabPageIndicatorAdapter(this.getSupportFragmentManager()));
        indicator.setViewPager(pager);
    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance every time; FragmentPagerAdapter calls getItem only
            // when it holds no fragment for that position yet.
            return fragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getText turns the string resource into its text. With two titles, position 0 gives
            // pay_flow and position 1 gives pay_member, and the modulo keeps any larger position
            // inside the array.
            return getText(TITLE[position % TITLE.length]);
        }

        @Override
        public int getCount() {
            // The count comes from TITLE, so fragmentList needs at least TITLE.length entries.
            return TITLE.length;
        }
    }



}
