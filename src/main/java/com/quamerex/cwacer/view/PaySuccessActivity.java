/*
 * Shows the details of a paid order whose id comes from the "orderid" extra. onCreate runs
 * initDisplay first, which reads the id and finds the seven TextViews, and only then calls
 * doUserOrderInfoReq, whose reply fills those views. The done button, the return icon and the back
 * key each start HomeActivity. The two header buttons also post a LoginEvent on the default
 * EventBus, and only the done button records a TrackingIO event.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.request.UserOrderInfoReq;
import com.quamerex.cwlib.data.response.UserOrderInfoResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import okhttp3.Call;

/**
 * 支付成功
 * */
public class PaySuccessActivity extends Activity {
    private WeiXinLoadingDialog loadingDialog;
    /**
     * These views are filled from the user/order/info reply: tvproductname gets title, tvname gets
     * productName, tvflow gets standard, and the others match their names.
     */
    private TextView tvproductname,tvphone,tvname,tvflow,tvmoney,tvcode,tvtime;
    /**
     * Read in initDisplay and sent by doUserOrderInfoReq, so that request must run after
     * initDisplay.
     */
    private  String orderid;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_success);

        initDisplay();
        doUserOrderInfoReq();
    }

    private void initDisplay() {
        new HeaderUtils(this, "支付成功")
                .setRightText("完成", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the "ZFWC" event with no extra data to TrackingIO before going
                        // home.
                        TrackingIO.setEvent("ZFWC" , null);
                        // The LoginEvent is posted before HomeActivity starts; neither header
                        // button calls finish.
                        EventBus.getDefault().post(new LoginEvent());
                        startActivity(new Intent(PaySuccessActivity.this , HomeActivity.class));
                    }
                })
                .setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new LoginEvent());
                        startActivity(new Intent(PaySuccessActivity.this , HomeActivity.class));
                    }
                });
        orderid = getIntent().getStringExtra("orderid");
        tvproductname = (TextView)findViewById(R.id.tv_product_name);
        tvphone = (TextView)findViewById(R.id.cw_pay_success_phone);
        tvname = (TextView)findViewById(R.id.cw_pay_success_name);
        tvflow = (TextView)findViewById(R.id.cw_pay_success_flow);
        tvmoney = (TextView)findViewById(R.id.cw_pay_success_money);
        tvcode = (TextView)findViewById(R.id.cw_pay_success_code);
        tvtime = (TextView)findViewById(R.id.cw_pay_success_time);
    }

    @Override
    public void onBackPressed() {
        // Unlike the header buttons, the back key posts no LoginEvent. It starts HomeActivity and
        // then lets the default handling finish this page.
        startActivity(new Intent(PaySuccessActivity.this, HomeActivity.class));
        super.onBackPressed();
    }




    /*订单详情*/
    public  void doUserOrderInfoReq() {
        // The dialog is cancelled in both callbacks, so it closes whether the order lookup fails
        // or succeeds.
        loadingDialog = WeiXinLoadingDialog.show(PaySuccessActivity.this);
        String url = "user/order/info";
        UserOrderInfoReq requestData = new UserOrderInfoReq(orderid);
        OkHttpUtils
                .post()
                .url(url)
                .params(new Gson().toJson(requestData))
                .build()
                .execute(new GenericsMyCallback<UserOrderInfoResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(PaySuccessActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(UserOrderInfoResp response, int id) {
                        loadingDialog.cancel();
                        // The views are filled only when HomeActivity.headerError returns false;
                        // otherwise they keep whatever text the layout gave them.
                        if (!HomeActivity.headerError(PaySuccessActivity.this, response)) {
                            tvproductname.setText(response.body.title);
                            tvphone.setText(response.body.phoneNumber);
                            tvname.setText(response.body.productName);
                            tvflow.setText(response.body.standard);
                            tvmoney.setText(response.body.price);
                            tvcode.setText(response.body.orderCode);
                            tvtime.setText(response.body.createTime);
                        }
                    }
                });
    }

}
