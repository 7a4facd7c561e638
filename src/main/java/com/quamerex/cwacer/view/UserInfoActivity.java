/*
 * Shows the user's avatar and nickname, passed in through the launching Intent, and lets the user
 * replace the avatar or go to the nickname editor. Tapping the avatar row sends a user with no
 * token to login. Otherwise an image picker returns a file, which is previewed at once through the
 * shared Glide RequestManager and then posted as a multipart upload. A successful upload posts a
 * MyEvent on the default EventBus and closes the screen, while a failed one only shows a toast and
 * leaves the local preview in place.
 */
package com.quamerex.cwacer.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.MyEvent;
import com.quamerex.cwacer.pickimg.ui.dialog.ImagePickerDialog;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.CircleImageView;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.request.UserUpIconReq;
import com.quamerex.cwlib.data.response.UserUpIconResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import java.io.File;

import okhttp3.Call;

public class UserInfoActivity extends FragmentActivity {

    /**
     * Request code checked in onActivityResult: a nickname result is applied only when it comes
     * back with this code and RESULT_OK.
     */
    private static final int REQ_NICK = 5;

    private RequestManager mRequestManager;
    private CircleImageView ivCenterHead;
    private TextView tvCenterNick;
    private View rootView;
    /**
     * Both are read once from the Intent extras "headurl" and "nickName", and either may be null.
     */
    private String headUrl, nickName;
    private WeiXinLoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_activity);
        // Glide.with(this) binds image loads to this activity's lifecycle. The same manager serves
        // both the initial avatar and the picked-image preview.
        mRequestManager = Glide.with(this);
        initDisplay();
    }

    private void initDisplay() {
        new HeaderUtils(this, "个人信息").setLeftImage(R.drawable.icon_return, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rootView = findViewById(R.id.usercenter_layout);
        headUrl = getIntent().getStringExtra("headurl");
        nickName = getIntent().getStringExtra("nickName");
        tvCenterNick = (TextView) findViewById(R.id.tv_nick);
        ivCenterHead = (CircleImageView) findViewById(R.id.iv_user_info_head);
        // A null or empty nickname keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(nickName)) {
            tvCenterNick.setText(nickName);
        }

        // A null URL skips loading entirely and keeps the layout's default image.
        if (headUrl != null) {
            // DiskCacheStrategy.NONE keeps the avatar out of Glide's disk cache, so a later load
            // of the same URL is not served from disk.
            mRequestManager
                    .load(headUrl)
                    .centerCrop()
                    .error(R.drawable.icon_head)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(ivCenterHead);
        }
        findViewById(R.id.rl_user_info_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null token counts as logged out and opens login instead of the
                // picker.
                if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {//未登录
                    startActivity(new Intent(UserInfoActivity.this, LoginActivity.class));
                } else {
                    ImagePickerDialog pickDialog = new ImagePickerDialog(UserInfoActivity.this, rootView, new ImagePickerDialog.Callback() {
                        @Override
                        public void onResult(File file) {
                            // A file that no longer exists is neither previewed nor uploaded.
                            if (file.exists()) {
                                // The local file is shown before the upload starts, so the new
                                // avatar appears even while the request is still running.
                                mRequestManager.load(Uri.fromFile(file).toString())
                                        .centerCrop()
                                        .placeholder(R.drawable.icon_head)
                                        .error(R.drawable.icon_head)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(ivCenterHead);
                                uploadIcon(file.getAbsolutePath());
                            }
                        }

                        @Override
                        public void onMultiResult(File[] files) {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    // The crop, 1024 size and 720 width settings are applied before show. The
                    // dialog is anchored to rootView and opened at the bottom.
                    pickDialog.needCrop();
                    pickDialog.maxKB(1024);
                    pickDialog.maxWidth(720);
                    pickDialog.show(Gravity.BOTTOM, 0, 0, 0L);
                }
            }
        });
        findViewById(R.id.rl_nick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes TYPE_NICK and the current nickname, then finishes, so this screen is not
                // left underneath the editor.
                startActivity(new Intent(UserInfoActivity.this, MyUserInfoEditActivity.class).putExtra("type", MyUserInfoEditActivity.TYPE_NICK).putExtra("content", nickName));
                finish();
            }
        });
    }

    private void uploadIcon(String imagePath) {
        // Kept in a field so that both network callbacks can cancel it before doing anything else.
        loadingDialog = WeiXinLoadingDialog.show(this);
        // The body holds the JSON of an empty UserUpIconReq, and the image goes in part "icon"
        // named "head.png" whatever its real format.
        OkHttpUtils.post().url("user/up/icon").params(new Gson().toJson(new UserUpIconReq()))
                .addFile("icon", "head.png", new File(imagePath))
                .build().execute(
                new GenericsMyCallback<UserUpIconResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(UserInfoActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(UserUpIconResp response, int id) {
                        loadingDialog.cancel();
                        // The toast, event and finish run only when HomeActivity.headerError
                        // returns false for this response.
                        if (!HomeActivity.headerError(UserInfoActivity.this, response)) {
                            Toast.makeText(UserInfoActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                            // Subscribers on the default bus get a MyEvent only after a successful
                            // upload.
                            EventBus.getDefault().post(new MyEvent());
                            finish();
                        }
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_NICK && resultCode == RESULT_OK) {
            // The new nickname comes from the "data" extra, and a null value leaves the current
            // text unchanged.
            String nick = data.getStringExtra("data");
            if (nick != null) {
                tvCenterNick.setText(nick);
            }
        }
    }
}
