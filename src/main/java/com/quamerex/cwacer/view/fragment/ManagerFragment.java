/*
 * Shows a header with the user's member tier and an upgrade link, plus a radio tab bar that swaps
 * three child pages inside R.id.main_view. pageFragmentClass and pageTabId are parallel arrays:
 * index i pairs a page class with its tab. switchContent finds a page by tag in the child fragment
 * manager, or creates one, and caches it in fragmentArr. showFrag then hides the current page and
 * adds or shows the new one in a single transaction, with curIdx recording which page is shown.
 * Pages are tagged with their class's simple name, so lookups still find them after recreation.
 */
package com.quamerex.cwacer.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwlib.TCWGlobalConstants;

public class ManagerFragment extends Fragment {
    private View view;

    /**
     * Index order must match pageTabId; each class's simple name also serves as its fragment tag.
     */
    private static final Class[] pageFragmentClass = {ManagerGameFragment.class, MangerEntertainmentFragment.class, ManagerSocialFragment.class};
    /**
     * Tab ids in the same order as pageFragmentClass; switchContent maps an index back to a tab
     * through this array.
     */
    private static final int[] pageTabId = {R.id.rd_game, R.id.rd_entertainment, R.id.rd_social};

    private RadioGroup radioGroup;

    /**
     * Slots are filled lazily by switchContent the first time each tab is shown.
     */
    private Fragment fragmentArr[];//碎片碎片管理
    /**
     * -1 until this instance shows its first page, so the first showFrag hides only pages restored
     * after recreation.
     */
    private int curIdx = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.manager_fragment, container, false);
        initDisplay();
        return view;
    }

    private void initDisplay() {
        // Right-hand text opens PayMemberActivity. Below, both header texts are hidden without a
        // token, the upgrade link is hidden only for DIAMOND, and the left text names the tier.
        HeaderUtils header = new HeaderUtils(view, "定制管理").setRightText("升级会员", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PayMemberActivity.class));
            }
        });
        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
            header.getHeaderLeftText().setVisibility(View.GONE);
            header.getHeaderRightText().setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("GOLD")) {//黄金会员
            header.getHeaderLeftText().setVisibility(View.VISIBLE);
            header.getHeaderLeftText().setText("黄金会员");
            header.getHeaderRightText().setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("DIAMOND")) {//钻石会员
            header.getHeaderLeftText().setVisibility(View.VISIBLE);
            header.getHeaderLeftText().setText("钻石会员");
            header.getHeaderRightText().setVisibility(View.GONE);
        } else {
            header.getHeaderLeftText().setVisibility(View.VISIBLE);
            header.getHeaderLeftText().setText("普通会员");
            header.getHeaderRightText().setVisibility(View.VISIBLE);
        }

        // Sized from pageFragmentClass while the loop runs over pageTabId, so the two arrays must
        // stay the same length. Kept when only the view is recreated, so it still holds the page
        // curIdx names.
        if (fragmentArr == null)
            fragmentArr = new Fragment[pageFragmentClass.length];
        // Each tab click passes its own index to switchContent; all three switch cases do the same
        // thing.
        for (int i = 0; i < pageTabId.length; i++) {
            final int index = i;
            view.findViewById(pageTabId[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (index) {
                        case 0:
                            switchContent(index);
                            break;
                        case 1:
                            switchContent(index);
                            break;
                        case 2:
                            switchContent(index);
                            break;
                    }
                }
            });
        }
        radioGroup = (RadioGroup) view.findViewById(R.id.main_bottombar_RadioGroup);
        // Checks the first tab and shows page 0, so the initial selection and the visible page
        // agree.
        radioGroup.check(R.id.rd_game);
        switchContent(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void switchContent(int idx) {
        FragmentManager fm = getChildFragmentManager();
        // Prefers a page the child manager already holds under its tag, such as one restored after
        // recreation, so no second copy is added.
        if (idx >= 0 && idx < pageFragmentClass.length) {
            Fragment fragment = fm.findFragmentByTag(pageFragmentClass[idx].getSimpleName());
            if (fragment != null) {
                fragmentArr[idx] = fragment;
            } else {
                // Otherwise a new instance is created by class name, one case per tab id.
                switch (pageTabId[idx]) {
                    case R.id.rd_game:
                        if (fragment == null) {
                            fragmentArr[idx] = ManagerGameFragment.instantiate(getActivity(), pageFragmentClass[idx].getName());
                        }
                        break;
                    case R.id.rd_entertainment:
                        if (fragment == null) {
                            fragmentArr[idx] = MangerEntertainmentFragment.instantiate(getActivity(), pageFragmentClass[idx].getName());
                        }
                        break;
                    case R.id.rd_social:
                        if (fragment == null) {
                            fragmentArr[idx] = ManagerSocialFragment.instantiate(getActivity(), pageFragmentClass[idx].getName());
                        }
                        break;
                }
            }
        }
        showFrag(idx, fm);
    }

    private void showFrag(int idx, FragmentManager fm) {
        // Reselecting the shown tab commits nothing.
        if (curIdx != idx) {
            FragmentTransaction ft = fm.beginTransaction();
            // Hides the outgoing page only if it was actually added.
            if (curIdx >= 0 && fragmentArr[curIdx].isAdded())
                ft.hide(fragmentArr[curIdx]);
            if (curIdx < 0) {
                // A recreated activity gives the pages back as they were left, so any other page
                // still shown is hidden.
                for (int i = 0; i < pageFragmentClass.length; i++) {
                    Fragment restored = fm.findFragmentByTag(pageFragmentClass[i].getSimpleName());
                    if (restored != null && i != idx)
                        ft.hide(restored);
                }
            }
            // Trace: tapping 0, 1, 0 adds the game page, then hides it and adds entertainment
            // under its tag, then hides entertainment and shows the existing game page.
            if (!fragmentArr[idx].isAdded()) {
                ft.add(R.id.main_view, fragmentArr[idx], pageFragmentClass[idx].getSimpleName());
            } else {
                ft.show(fragmentArr[idx]);
            }
            ft.commit();
            // Updated right after commit; the transaction itself runs asynchronously, as usual for
            // FragmentTransaction.commit.
            curIdx = idx;
        }
    }
}
