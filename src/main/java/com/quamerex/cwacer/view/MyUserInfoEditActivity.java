/*
 * Lets the user edit one profile text field, chosen by the integer "type" extra and starting from
 * the "content" extra. initDisplay reads the type, and getLenLimit then uses it both to cap typing
 * and to check the text on save. The save button refuses empty or overlong text. If the text
 * equals the starting content, it closes the page without a request. Otherwise it sends the text
 * through doUserUpNickNameReq, whatever the type. A successful reply posts a MyEvent on the
 * default EventBus and closes the screen.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.MyEvent;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.request.UserUpNickNameReq;
import com.quamerex.cwlib.data.response.UserUpNickNameResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import okhttp3.Call;

/**
 * 个人信息修改页
 *
 * 包括：昵称，个人签名，邮箱
 *
 */
public class MyUserInfoEditActivity extends Activity {
    /**
     * These are the values expected in the "type" extra; getLenLimit maps each one to its own
     * limit and any other value to 127.
     */
    public static final int TYPE_NICK = 1;
    public static final int TYPE_SIG = 2;
    public static final int TYPE_EMAIL = 3;
    // 区分传来的类型
    private int mType;

    private EditText et; // 文本输入框
    private String mContent; // 输入框的初始内容
    private WeiXinLoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_edit_activity);

        initDisplay();
    }

    private void initDisplay() {
        // A missing "type" extra falls back to TYPE_NICK, which gives a limit of 12.
        mType = getIntent().getIntExtra("type", TYPE_NICK);

        // 设置标题
        new HeaderUtils(this, "个人信息")
                .setRightText("保存", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CharSequence cs = et.getText();
                        // Empty text is refused here, before the length check and the
                        // unchanged-text check run.
                        if (cs.length() == 0) {
                            Toast.makeText(MyUserInfoEditActivity.this, "输入为空", Toast.LENGTH_SHORT).show();
                        } else {
                            int maxlen = getLenLimit();
                            // Example: with TYPE_NICK the limit is 12, so a 13-character text
                            // shows the too-long toast and sends nothing.
                            if (maxlen > 0 && cs.length() > maxlen) {
                                Toast.makeText(MyUserInfoEditActivity.this, "输入太长，超过" + maxlen + "位！", Toast.LENGTH_SHORT).show();
                            } else {
                                // Unchanged text just closes the page. When the "content" extra
                                // was absent, mContent is null and any non-empty text is sent.
                                if (mContent != null && mContent.equals(cs.toString())) {
                                    MyUserInfoEditActivity.this.finish();
                                } else {
                                    doUserUpNickNameReq(cs.toString());
                                }
                            }
                        }
                    }
                })
                .setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyUserInfoEditActivity.this.finish();
                    }
                });
        et = (EditText) findViewById(R.id.single_edit);
        // The filter reads mType, so mType must be set above before this line; it stops typing
        // past the same limit the save check uses.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getLenLimit())});
        mContent = getIntent().getStringExtra("content");
        if (!TextUtils.isEmpty(mContent)) {
            et.setText(mContent);
        } else {
            et.setHint("请输入签名");
        }
    }

    private int getLenLimit() {
        int limit;
        switch (mType) {
            case TYPE_NICK: // 昵称最大12位
                // 3 * 4 gives the nickname limit of 12.
                limit = 3 * 4;
                break;
            case TYPE_SIG: // 签名最大40位
                limit = 40;
                break;
            case TYPE_EMAIL:
                limit = 63;
                break;
            default:
                limit = 127;
                break;
        }
        return limit;
    }


    /*修改昵称*/
    public  void doUserUpNickNameReq(String nickName) {
        // The dialog opened here is cancelled in both onError and onResponse, so it closes whether
        // the request fails or succeeds.
        loadingDialog = WeiXinLoadingDialog.show(this);
        OkHttpUtils
                .post()
                .url("user/up/nickname")
                .params(new Gson().toJson(new UserUpNickNameReq(nickName)))
                .build()
                .execute(new GenericsMyCallback<UserUpNickNameResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(MyUserInfoEditActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(UserUpNickNameResp response, int id) {
                        loadingDialog.cancel();
                        // Success is reported only when HomeActivity.headerError returns false;
                        // otherwise the dialog is closed and the page stays open.
                        if (!HomeActivity.headerError(MyUserInfoEditActivity.this , response)) {
                            Toast.makeText(MyUserInfoEditActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            EventBus.getDefault().post(new MyEvent());
                            finish();
                        }
                    }
                });
    }


}
