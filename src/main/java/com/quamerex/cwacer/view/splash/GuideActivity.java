/*
 * Shows the first-run guide as a horizontal list of picture pages and leaves it either after a
 * further swipe on the last page or on a tap on the fourth picture. Either exit stores false under
 * "isFristEnter" in shared preferences, the value SplashActivity reads to choose between this
 * guide and HomeActivity. The "bShowGuide" intent extra decides whether leaving opens HomeActivity
 * or only finishes this screen. Two back presses within 2000 ms call InitActivity.exit to close
 * the task.
 */
package com.quamerex.cwacer.view.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.widget.HorizonListView;
import com.quamerex.cwacer.widget.HorizonListView.OnScrollListener;
import com.quamerex.cwlib.httputil.TCWSharedPreferencesUtil;

public class GuideActivity extends FragmentActivity {
    private HorizonListView imageListView;
    private GuideImageAdapter guideAdapter;
    private boolean bRegisterUser = false;
    /**
     * False unless the starting intent carries true under "bShowGuide"; when true,
     * gotoNextActivity only finishes and opens nothing.
     */
    private boolean bShowGuide = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initDisplay, because findViewById looks up the list view
        // inside it.
        setContentView(R.layout.guide_layout);
        initDisplay();
        initData();
    }

    private void initDisplay() {
        bShowGuide = getIntent().getBooleanExtra("bShowGuide", false);
        imageListView = (HorizonListView) this.findViewById(R.id.image_gallery);
        guideAdapter = new GuideImageAdapter(this);
        imageListView.setAdapter(guideAdapter);
        imageListView.setOnScrollListener(new HorizonListView.OnScrollListener() {
            // This is a two-step latch. reachedLastPage is set once the last page scrolls into
            // view. lastPageTouchFlag is set only by a touch scroll that starts after that. So
            // reaching the last page does not leave the guide; a further swipe on it does.
            Boolean lastPageTouchFlag = false,reachedLastPage = false;
            @Override
            public void onScrollStateChanged(HorizonListView view, OnScrollListener.ScrollState scrollState) {
                // The enum constant is compared by its name, so only the touch-scroll state arms
                // the second latch step; fling and idle states leave it unchanged.
                if (scrollState.name().equals("SCROLL_STATE_TOUCH_SCROLL")){
                    if(reachedLastPage){
                        lastPageTouchFlag = true;
                    }
                }
            }
            @Override
            public void onScroll(HorizonListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // With four pictures, totalItemCount-1 is 3, the index of the last picture. Once
                // leaving, later callbacks of the same swipe do nothing.
                if(firstVisibleItem == totalItemCount-1 && lastPageTouchFlag && !isFinishing()){
                    // Clearing this flag before leaving makes SplashActivity open HomeActivity
                    // instead of this guide on later launches.
                    TCWSharedPreferencesUtil.setBoolean("isFristEnter","isFristEnter",false);
                    gotoNextActivity() ;
                }else if(firstVisibleItem == totalItemCount-1){
                    reachedLastPage = true;
                }
            }
        });
        imageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the adapter's four drawables, position 3 is the last picture; taps on the
                // other pages do nothing.
                if(position == 3) {
                    TCWSharedPreferencesUtil.setBoolean("isFristEnter","isFristEnter",false);
                    // Emptying the adapter drops its count to 0, so the list shows no pages while
                    // the activity is finishing.
                    guideAdapter.clear();
                    guideAdapter.notifyDataSetChanged();
                    gotoNextActivity() ;
                }
            }
        });
    }
    private void gotoNextActivity() {
        if(!bShowGuide) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void initData() {
        TCWSharedPreferencesUtil.setBoolean("isSplash","isSplash",true);
    }
    /**
     * Time of the last press that showed the toast; starting at 0 makes the first press always
     * show it.
     */
    private long backPressTime=0;
    @Override
    public void onBackPressed() {
        // Presses at 10000 and 11500 ms differ by 1500, not over 2000, so the second exits; a
        // press at 12500 instead would only toast again and restart the window.
        if(System.currentTimeMillis()-backPressTime>2000){
            Toast.makeText(GuideActivity.this,"再点击一次退出程序！",Toast.LENGTH_SHORT).show();
            backPressTime = System.currentTimeMillis();
        }else {
            InitActivity.exit(GuideActivity.this);
        }

    }
}
