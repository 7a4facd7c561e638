/*
 * Shows the signed-in user's profile from user/info and routes the list rows to other screens.
 * onCreateView registers with EventBus and requests the profile. MyEvent and LoginEvent each
 * request it again, so profile edits, point exchanges and logins made elsewhere refresh it. The
 * reply also stores headUrl and nickName, which the head and privilege rows pass on as extras.
 */
package com.quamerex.cwacer.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.event.MyEvent;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.view.CouponActivity;
import com.quamerex.cwacer.view.DescTextActivity;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.MemberPrivilegeActivity;
import com.quamerex.cwacer.view.MyPointActivity;
import com.quamerex.cwacer.view.PayRecordActivity;
import com.quamerex.cwacer.view.UseActivity;
import com.quamerex.cwacer.view.UserInfoActivity;
import com.quamerex.cwacer.widget.CircleImageView;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.request.UserInfoReq;
import com.quamerex.cwlib.data.response.UserInfoResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import okhttp3.Call;

/**
 * 我的: the user's avatar, nickname, level, points and coupons from user/info, and the rows that
 * open the account screens. Screens about the account open login while logged out.
 */
public class MyFragment extends Fragment implements View.OnClickListener {

    private View view;
    /**
     * Glide is tied to this fragment, so its image loads follow the fragment's lifecycle.
     */
    private RequestManager mRequestManager;
    private CircleImageView ivHead;
    private TextView tvNick;
    private TextView tvMember;
    private TextView tvPoint;
    private TextView tvCoupon;
    /**
     * Set from the last successful user/info reply and null before one arrives; the head and
     * privilege rows send them to the screens they open.
     */
    private String headUrl;
    private String nickName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.my_fragment, container, false);
        // Paired with unregister in onDestroy; the onEventMainThread methods below are the
        // subscriptions.
        EventBus.getDefault().register(this);
        mRequestManager = Glide.with(this);
        initDisplay();
        doUserInfo();
        return view;
    }

    private void initDisplay() {
        // Only the title is set; the left image stays hidden because no setLeftImage call follows.
        new HeaderUtils(view, "我的");
        ivHead = (CircleImageView) view.findViewById(R.id.iv_my_head);
        tvNick = (TextView) view.findViewById(R.id.tv_my_nick);
        tvMember = (TextView) view.findViewById(R.id.tv_my_member);
        tvPoint = (TextView) view.findViewById(R.id.tv_my_point);
        tvCoupon = (TextView) view.findViewById(R.id.tv_my_coupon);
        int[] rows = {R.id.ll_my_head, R.id.tv_my_privilege, R.id.ll_my_point, R.id.ll_my_coupon, R.id.tv_my_record,
                R.id.tv_my_use, R.id.tv_my_product, R.id.tv_my_problem, R.id.tv_my_about};
        // Every row goes to onClick, which tells the rows apart by view id.
        for (int row : rows) {
            view.findViewById(row).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Help texts open for everyone; the rest are about the account.
        if (id == R.id.tv_my_use) {
            startActivity(new Intent(getActivity(), UseActivity.class));
        } else if (id == R.id.tv_my_product || id == R.id.tv_my_problem || id == R.id.tv_my_about) {
            // Maps the row to the text DescTextActivity shows: product is 1, problem is 2 and
            // about is 3, so tv_my_problem sends desc_id 2.
            int descId = id == R.id.tv_my_product ? 1 : id == R.id.tv_my_problem ? 2 : 3;
            startActivity(new Intent(getActivity(), DescTextActivity.class).putExtra("desc_id", descId));
        } else if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
            // Only account rows reach this point, because the help rows were handled above; with
            // no token, each of them opens login instead.
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (id == R.id.ll_my_head) {
            // headUrl and nickName are still null if user/info has not answered yet.
            startActivity(new Intent(getActivity(), UserInfoActivity.class).putExtra("headurl", headUrl).putExtra("nickName", nickName));
        } else if (id == R.id.tv_my_privilege) {
            startActivity(new Intent(getActivity(), MemberPrivilegeActivity.class).putExtra("headurl", headUrl)
                    .putExtra("nickName", nickName).putExtra("currMember", TCWGlobalConstants.getAppMember()));
        } else if (id == R.id.ll_my_point) {
            startActivity(new Intent(getActivity(), MyPointActivity.class));
        } else if (id == R.id.ll_my_coupon) {
            startActivity(new Intent(getActivity(), CouponActivity.class).putExtra("coupontype", 0));
        } else if (id == R.id.tv_my_record) {
            startActivity(new Intent(getActivity(), PayRecordActivity.class));
        }
    }

    /**
     * 描述：用户信息
     * <p/>
     * 请求地址：user/info
     * <p/>
     * 请求方法：POST
     */
    private void doUserInfo() {
        // When logged out, no request is made and only the nickname line changes, to the login
        // prompt.
        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
            tvNick.setText("未登录 , 点击登录");
            return;
        }
        OkHttpUtils.post().url("user/info").params(new Gson().toJson(new UserInfoReq())).build()
                .execute(new GenericsMyCallback<UserInfoResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(UserInfoResp response, int id) {
                        // When headerError returns true, the reply is ignored and the views keep
                        // their old values.
                        if (HomeActivity.headerError(getActivity(), response)) {
                            return;
                        }
                        headUrl = response.body.iconUrl;
                        nickName = response.body.nickName;
                        // Without a nickname the phone number stands in for it.
                        tvNick.setText(TextUtils.isEmpty(nickName) ? response.body.mobileNo : nickName);
                        tvMember.setText(response.body.memberName);
                        tvPoint.setText(response.body.points);
                        // A couponSize of 3 shows as "3 张".
                        tvCoupon.setText(response.body.couponSize + " 张");
                        // Without an icon URL, the current image is left as it is.
                        if (headUrl != null) {
                            // With no disk cache, a new avatar at the same URL is fetched again;
                            // icon_head shows if the load fails.
                            mRequestManager.load(headUrl).centerCrop().error(R.drawable.icon_head)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(ivHead);
                        }
                    }
                });
    }

    /**
     * The profile or points changed elsewhere, so fetch them again.
     */
    public void onEventMainThread(MyEvent event) {
        doUserInfo();
    }

    public void onEventMainThread(LoginEvent event) {
        // A login or a paid membership changes the token or the level, and a new request picks
        // that up.
        doUserInfo();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
