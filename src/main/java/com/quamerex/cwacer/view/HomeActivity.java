/*
 * Hosts the app's four main tabs under a bottom radio group and sets up the push notification
 * style before the first tab is shown. Each tab button calls switchContent, which reuses or
 * creates that tab's fragment, and showFrag, which hides the current tab and adds or shows the
 * chosen one. The pay tab needs a saved token; without one, login is opened for a result and
 * onActivityResult later moves to the pay tab. The static headerError is shared with other screens
 * to decide whether a server response failed and to tell the user why.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.quamerex.cwacer.R;
import com.quamerex.cwacer.utils.NetUtil;
import com.quamerex.cwacer.utils.TagUtil;
import com.quamerex.cwacer.view.fragment.HomeFragment;
import com.quamerex.cwacer.view.fragment.ManagerNewFragment;
import com.quamerex.cwacer.view.fragment.MyFragment;
import com.quamerex.cwacer.view.fragment.PayFragment;
import com.quamerex.cwacer.view.splash.InitActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.IndexInfos;
import com.quamerex.cwlib.data.response.BaseResp;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;

public class HomeActivity extends FragmentActivity {

    private final static String TAG = TagUtil.getTag(HomeActivity.class);
    /**
     * Parallel to pageTabId: entry i of each array is the same tab (0 home, 1 pay, 2 manager, 3
     * me). Each class's simple name is the fragment tag used to add and later find that tab's
     * fragment.
     */
    private static final Class[] pageFragmentClass = new Class[]{HomeFragment.class,PayFragment.class,ManagerNewFragment.class,MyFragment.class};
    private static final int[] pageTabId = new int[]{R.id.main_home_rd,R.id.main_pay_rd,R.id.main_manager_rd,R.id.main_me_rd};
    public ArrayList<IndexInfos> privilegesInfoList = new ArrayList<IndexInfos>();
    public boolean hasEffectiveOrder = false;
    /**
     * Static, so it stays true for the process once any HomeActivity has been created.
     */
    public static boolean bStarted = false;
    public int couponSize = 0;
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        bStarted = true;
        initDisplay();
    }

        @Override
        protected void onResume() {
            super.onResume();
        }

    private void initDisplay(){
        //初始化notification Builder
        BasicPushNotificationBuilder builder = new  BasicPushNotificationBuilder(this);
        builder.statusBarDrawable = R.drawable.ic_launcher;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为自动消失
        builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;  // 设置为铃声、震动
        // Registers the builder with JPush under builder id 1, giving auto-cancel, sound and
        // vibration to notifications that use that id.
        JPushInterface.setPushNotificationBuilder(1, builder);
        // Slots start empty and are filled lazily by switchContent the first time each tab is
        // opened.
        fragmentArr = new Fragment[pageFragmentClass.length];
        for (int i = 0; i < pageTabId.length; i++) {
            // The loop variable can't be captured by the anonymous listener, so a final copy fixes
            // each button's tab index.
            final int index = i;
            findViewById(pageTabId[i]).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index 1 (pay tab) needs a token. Without one, the home radio button is
                    // re-checked and login opens for a result. onActivityResult then moves to the
                    // pay tab once the login succeeds.
                    if(TextUtils.isEmpty(TCWGlobalConstants.getToken()) && 1 == index){
                        indexSave = index;
                        radioGroup.check(R.id.main_home_rd);
                        startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class).putExtra(LoginActivity.ISLOGIN_RETURN, true), LoginActivity.REQ_LOGIN);
                    }else{
                        switchContent(index);
                    }
                }
            });
        }
        // Assigned after the listeners are set, which works because the listeners only read
        // radioGroup when clicked.
        radioGroup = ((RadioGroup)findViewById(R.id.main_bottombar_RadioGroup));
        radioGroup.check(R.id.main_home_rd);
        // curIdx is still -1 here, so showFrag takes its restore path and hides tabs left over
        // from a recreated instance.
        switchContent(0);
    }

    /**
     * Returns the manifest versionName, or "0" if the package lookup throws.
     */
    public String getVersion() {
        String version = "0";
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns true when the response must be treated as failed, after showing a toast or opening
     * login. A null response or header toasts either "no network" or "network error", depending on
     * NetUtil. With a non-null errorCode and context: "503" opens LoginActivity and "502" toasts
     * the server's errorMsg. Otherwise, since && binds tighter than ||, the generic toast fires
     * when respCode is non-null and not "success", or errorCode is not "200". Example: errorCode
     * "200" and respCode null gives false. A null errorCode also gives false.
     */
    public static boolean headerError(Activity context, BaseResp resp) {
        boolean bError = true;
        if (null == resp || null == resp.header) {
            if (!NetUtil.checkNetWork(context)) {
                Toast.makeText(context, "无网络连接", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "网络错误，请重试！", Toast.LENGTH_SHORT).show();
            }
        } else if (resp.header.errorCode != null && context != null) {
            if (resp.header.errorCode.equals("503")) {
                context.startActivity(new Intent(context, LoginActivity.class));
            } else if (resp.header.errorCode.equals("502")) {
                Toast.makeText(context, resp.header.errorMsg, Toast.LENGTH_SHORT).show();
            } else if (resp.header.respCode != null && !resp.header.respCode.equals("success") || !resp.header.errorCode.equals("200")) {
                Toast.makeText(context, "系统异常,请稍后再试！", Toast.LENGTH_SHORT).show();
            } else {
                bError = false;
            }
        } else {
            bError = false;
        }
        return bError;
    }


    private RadioGroup radioGroup;
    private Fragment[] fragmentArr;
    /**
     * -1 means this instance has shown no tab yet, so the first showFrag hides only tabs restored
     * after recreation.
     */
    private int curIdx = -1;
    /**
     * Callers pass an index from 0 to 3. The manager's fragment with the matching tag is reused
     * first, so a fragment restored after recreation is not added a second time. Otherwise a new
     * instance is built from the class name through the inherited static Fragment.instantiate.
     */
    public void switchContent(int which) {
        FragmentManager fm = getSupportFragmentManager();
        if (which >= 0 && which < pageFragmentClass.length) {
            String tag = pageFragmentClass[which].getSimpleName();
            Fragment fragment = fm.findFragmentByTag(tag);
            Log.i(TAG, "switchContent findFragmentByTag[" + pageFragmentClass[which].getName() + "] " + fragment);
            if (fragment != null) {
                fragmentArr[which] = fragment;
            } else {
                // Reached only when no tagged fragment exists, so each case creates the fragment
                // for its tab id and stores it at the same index.
                switch (pageTabId[which]) {
                    case R.id.main_home_rd:
                        if (fragment == null) { // 首页点击
                            fragmentArr[which] = HomeFragment.instantiate(this,
                                    pageFragmentClass[which].getName());
                            Log.i(
                                    TAG,
                                    "switchContent [" + which
                                            + "] HomeFragment.instantiate");
                        }
                        break;
                    case R.id.main_pay_rd:
                        if (fragment == null) {
                            fragmentArr[which] = PayFragment.instantiate(this,
                                    pageFragmentClass[which].getName());
                            Log.i(
                                    TAG,
                                    "switchContent [" + which
                                            + "] ActivityFragment.instantiate");
                        }
                        break;
                    case R.id.main_manager_rd:

                        if (fragment == null) {
                            fragmentArr[which] = ManagerNewFragment
                                    .instantiate(this,
                                    pageFragmentClass[which].getName());
                            Log.i(
                                    TAG,
                                    "switchContent [" + which
                                            + "] WealthCenterFragment.instantiate");
                        }
                        break;
                    case R.id.main_me_rd:
                        if (fragment == null) { // 我的点击
                            fragmentArr[which] = MyFragment.instantiate(this,
                                    pageFragmentClass[which].getName());
                            Log.i(
                                    TAG,
                                    "switchContent [" + which
                                            + "] MyFragment.instantiate");
                        }
                        break;
                }
            }
        }
        showFrag(which, fm);
    }
    /**
     * Does nothing when the requested tab is already current. Otherwise it builds one transaction
     * that hides the current fragment (if added), then adds the target on first use or shows it
     * afterwards. curIdx is then set to the new tab.
     */
    private void showFrag(int which, FragmentManager fm) {
        if (curIdx != which) {
            FragmentTransaction ft = fm.beginTransaction();
            if (curIdx >= 0) {
                if (fragmentArr[curIdx].isAdded()) {
                    ft.hide(fragmentArr[curIdx]);
                }
            } else {
                // A recreated activity gets its tabs back as they were left, so any other tab
                // still shown is hidden.
                for (Class page : pageFragmentClass) {
                    Fragment restored = fm.findFragmentByTag(page.getSimpleName());
                    if (restored != null && restored != fragmentArr[which]) {
                        ft.hide(restored);
                    }
                }
            }
            // The first display adds the fragment into main_view under its simple-name tag, which
            // is what lets findFragmentByTag find it later.
            if (!fragmentArr[which].isAdded()) {
                ft.add(R.id.main_view, fragmentArr[which],
                        pageFragmentClass[which].getSimpleName());
                Log.i(
                        TAG,
                        "switchContent add [" + which + "] "
                                + pageFragmentClass[which].getSimpleName());
            } else {
                ft.show(fragmentArr[which]);
                Log.i(
                        TAG,
                        "switchContent show [" + which + "] "
                                + pageFragmentClass[which].getSimpleName());
            }
            ft.commit();
            curIdx = which;
        }
    }

    /**
     * Tab index the user tried to open while logged out; set in the tab click listener.
     */
    private int indexSave;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LoginActivity.REQ_LOGIN) {
            // Moves to the pay tab only after a login; a cancelled login stays on home.
            if (resultCode == RESULT_OK) {
                showHomeFrag(1);
            }
        } else {
            // Results for any other request code go to the Umeng share SDK, which needs them to
            // finish share or auth flows.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Time of the last back press that showed the exit prompt. Starting at 0 makes the first press
     * always show the prompt.
     */
    private long backPressTime = 0;

    @Override
    public void onBackPressed() {
        // Exit needs two presses within one second. Example: a press at t shows the toast; a press
        // at t+800 ms calls InitActivity.exit, while one at t+1500 ms shows the toast again and
        // restarts the window.
        if (System.currentTimeMillis() - backPressTime > 1000) {
            Toast.makeText(this, "再点击一次退出程序！", Toast.LENGTH_SHORT).show();
            backPressTime = System.currentTimeMillis();
        } else {
            InitActivity.exit(this);
        }
    }

    /**
     * radioGroup.check only changes the checked state and fires none of the buttons' click
     * listeners, so switchContent is called as well. Only 0 (home) and 1 (pay) are handled; other
     * values do nothing.
     */
    public void showHomeFrag(int which) {
        switch (which) {
            case 0:
                radioGroup.check(R.id.main_home_rd);
                switchContent(0);
                break;
            case 1:
                radioGroup.check(R.id.main_pay_rd);
                switchContent(1);
                break;
        }
    }

}
