/*
 * Logs a user in with a phone number and an SMS code. Two text watchers enable the login button
 * only when the phone is 11 characters starting with "1" and the code is 4 characters. Requesting
 * a code posts to "send/sm" and, on success, runs a 60-second countdown on the code text through a
 * Handler. Logging in posts to "login". On success it stores the member level, token and phone,
 * posts a LoginEvent, and sets RESULT_OK when launched with ISLOGIN_RETURN, then finishes. Both
 * requests pass their responses through HomeActivity.headerError before acting.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.utils.StringUtil;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.request.GetVerifyCodeReq;
import com.quamerex.cwlib.data.request.LoginReq;
import com.quamerex.cwlib.data.response.BaseResp;
import com.quamerex.cwlib.data.response.LoginResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import okhttp3.Call;

public class LoginActivity extends Activity {

    /**
     * Intent extra; when true, a successful login sets RESULT_OK before finishing so the launching
     * activity can react.
     */
    public static final String ISLOGIN_RETURN = "islogin_return";
    /**
     * Request code HomeActivity uses; a RESULT_OK with it sends HomeActivity to the pay tab.
     */
    public static final int REQ_LOGIN = 1; //登录
    /**
     * Sent as "desc_id" to DescTextActivity to open the registration agreement text.
     */
    public static final int AGREEMENT = 5; //协议

    private WeiXinLoadingDialog loadingDialog;
    private EditText cwEtPhone;
    private ImageView cwIvPhoneDel;
    private EditText cwEtVerifycode;
    private ImageView cwIvVerifycodeDel;
    private TextView cwTvGetverifycode;
    private Button cwBtnRegister;

    private Context mContext;

    /**
     * Seconds left on the resend countdown, shared by startCountdown and mCountHandler; set back
     * to 60 when the countdown ends.
     */
    private int countSeconds = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Held as a Context; startCountdown casts it back to Activity to reach runOnUiThread.
        mContext = LoginActivity.this;
        initView();
    }

    private void initView(){
        cwEtPhone = (EditText) findViewById(R.id.cw_register_phone_edit);
        cwIvPhoneDel = (ImageView) findViewById(R.id.cw_register_phone_edit_del_image);
        cwEtVerifycode = (EditText) findViewById(R.id.cw_register_verifycode_edit);
        cwIvVerifycodeDel = (ImageView) findViewById(R.id.cw_register_verifycode_edit_del_image);
        cwTvGetverifycode = (TextView) findViewById(R.id.cw_register_getverifycode_text);
        cwBtnRegister = (Button) findViewById(R.id.cw_register_button);
        cwEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override //输入后改变
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    // Only a toast on the first character; typing is not blocked.
                    if(s.length() == 1 && !s.toString().startsWith("1")){
                        Toast.makeText(LoginActivity.this, "请正确输入手机号", Toast.LENGTH_SHORT).show();
                    }
                    cwIvPhoneDel.setVisibility(View.VISIBLE);
                }
                else{
                    cwIvPhoneDel.setVisibility(View.INVISIBLE);
                }
                // Each watcher checks the other field too, since either field can be the last to
                // become valid. Example: phone "13800000000" (11 chars, starts with "1") plus code
                // "1234" enables the button; removing one code digit disables it again.
                CharSequence cs = cwEtVerifycode.getText();
                if(s.length()==11 && s.toString().startsWith("1") && cs.length()==4){
                    cwBtnRegister.setEnabled(true);
                }else{
                    cwBtnRegister.setEnabled(false);
                }
            }
        });
        cwIvPhoneDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cwEtPhone.setText("");
            }
        });

        cwTvGetverifycode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the "FSYZM" tracking event on every tap, even when the number then fails
                // validation.
                TrackingIO.setEvent("FSYZM", null);
                String mobile = cwEtPhone.getText().toString().trim();
                if(TextUtils.isEmpty(mobile)){
                    Toast.makeText(LoginActivity.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                }else{
                // A request is sent only when StringUtil.isPhone accepts the trimmed number;
                // otherwise a toast asks for a correct number.
                if(StringUtil.isPhone(mobile)){
                    doGetVerifyCodeReq(mobile);
                }else{
                    Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                }
            }
        }

        });

        cwEtVerifycode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    cwIvVerifycodeDel.setVisibility(View.VISIBLE);
                } else{
                    cwIvVerifycodeDel.setVisibility(View.INVISIBLE);
                }
                // Same rule as the phone watcher: an 11-character number starting with "1".
                if(s.length()==4 && cwEtPhone.getText().length()==11 && cwEtPhone.getText().toString().startsWith("1"))
                    cwBtnRegister.setEnabled(true);
                else
                    cwBtnRegister.setEnabled(false);
            }
        });
        cwIvVerifycodeDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cwEtVerifycode.setText("");
            }
        });
        cwBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the "LOGINBT" tracking event on every tap.
                TrackingIO.setEvent("LOGINBT", null);
                String mobile = cwEtPhone.getText().toString().trim();
                String verifyCode = cwEtVerifycode.getText().toString().trim();
                if(TextUtils.isEmpty(mobile)){
                    Toast.makeText(LoginActivity.this, "请输入11位手机号码！", Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(verifyCode)){
                    Toast.makeText(LoginActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
                }else if(mobile.contains(" ")){
                    Toast.makeText(LoginActivity.this, "请输入不带空格的手机号码", Toast.LENGTH_SHORT).show();
                }else {
                    doLoginReq(mobile, verifyCode);
                }
            }
        });

        TextView tvAgree = (TextView)findViewById(R.id.cw_register_agree_tv);
        // Html.fromHtml applies the font color tag to the agreement title part of the text.
        tvAgree.setText(Html.fromHtml("我已阅读并同意<font color=#333333>《示例应用用户注册服务协议》</font>"));
        tvAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            TrackingIO.setEvent("PROTOCOL", null);
                startActivity(new Intent(LoginActivity.this, DescTextActivity.class).putExtra("desc_id", AGREEMENT));
            }
        });

        findViewById(R.id.rl_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    //***************************** 开始倒数
    private Handler mCountHandler = new Handler() {
        // Ticks once a second on the main thread. startCountdown shows "60" and the first tick
        // shows "59". After "0" one more tick re-enables the text as "重新发送", about 61 s in all.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (countSeconds > 0) {
                countSeconds--;
                cwTvGetverifycode.setText("" + countSeconds);
                // Each tick schedules the next one second later; the chain stops only when a tick
                // finds countSeconds at 0 and posts nothing.
                mCountHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                countSeconds = 60;
                cwTvGetverifycode.setEnabled(true);
                cwTvGetverifycode.setText("重新发送");
            }
        };
    };
    /**
     * Runs on the UI thread; it shows the current count and sends an immediate message that starts
     * the tick chain.
     */
    private void startCountdown() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cwTvGetverifycode.setText("" + countSeconds);
                mCountHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Shows a loading dialog and posts the phone as a GetVerifyCodeReq JSON body. The dialog is
     * cancelled on every outcome. On a network error or a failed header, the get-code text stays
     * enabled so the user can retry.
     */
    public void doGetVerifyCodeReq(final String mobile){
        loadingDialog= WeiXinLoadingDialog.show(this);
        OkHttpUtils.post().url("send/sm")
                .params(new Gson().toJson(new GetVerifyCodeReq(mobile)))
                .build()
                .execute(new GenericsMyCallback<BaseResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(BaseResp response, int id) {
                        loadingDialog.cancel();
                            if (HomeActivity.headerError(LoginActivity.this, response)){
                                return;
                            }
                        Toast.makeText(LoginActivity.this, "短信验证码已发送", Toast.LENGTH_SHORT).show();
                        // Disabled while counting down so that no second code is requested; the
                        // handler enables it again when the count ends.
                        cwTvGetverifycode.setEnabled(false);
                        startCountdown();
                    }
                });
    }

    /**
     * Shows a loading dialog and posts phone and code as a LoginReq JSON body. The activity stays
     * open on a network error or a failed header, so the user can correct the input and retry.
     */
    public void doLoginReq(final String mobile, String verifyCode){
        loadingDialog = WeiXinLoadingDialog.show(this);
        OkHttpUtils.post().url("login")
                .params(new Gson().toJson(new LoginReq(mobile, verifyCode)))
                .build()
                .execute(new GenericsMyCallback<LoginResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(LoginActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(LoginResp response, int id) {
                        loadingDialog.cancel();
                        if (HomeActivity.headerError(LoginActivity.this, response)){
                            return;
                        }
                            // The result is set before finish(), so HomeActivity's
                            // onActivityResult gets RESULT_OK and switches to the pay tab.
                            if (getIntent().getBooleanExtra(ISLOGIN_RETURN, false)) {
                                setResult(RESULT_OK);
                            }
                            TCWGlobalConstants.saveAppMember(response.body.currentVipLevel);
                            // The token saved here is what HomeActivity reads through
                            // TCWGlobalConstants.getToken to decide whether the pay tab needs a
                            // login.
                            TCWGlobalConstants.saveToken(response.body.token);
                            TCWGlobalConstants.savePhoneNumber(mobile);
                            // Lets EventBus subscribers react to the login without a reference to
                            // this activity.
                            EventBus.getDefault().post(new LoginEvent());
                            TrackingIO.setLoginSuccessBusiness(mobile);
                            // When the server sets showBox, ShowDialogActivity is started first,
                            // and this activity still finishes right after.
                            if (response.body.showBox) {
                                startActivity(new Intent(LoginActivity.this,ShowDialogActivity.class));
                            }
                        finish();
                    }
                });
    }

}
