/*
 * Shows the order for one traffic package passed in the launching Intent and pays for it in three
 * steps. The user picks Alipay or WeChat Pay and can add a coupon. The pay button calls
 * doBuyFlowsReq, which posts buy/flows to create an order and stores the returned orderNo. payment
 * then posts executePayment for that order. Unless the server reports nothing is due, pay hands
 * the returned PayInfo to AliPay or WXPay and sends the result to PaySuccessActivity or
 * PayFailActivity. The coupon screen's result changes couponid, the shown amount and whether the
 * payment-method section is visible.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.PayCallback;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.alipay.AliPay;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwacer.wxpay.WXPay;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.FlowsInfo;
import com.quamerex.cwlib.data.model.PayInfo;
import com.quamerex.cwlib.data.request.BuyFlowsReq;
import com.quamerex.cwlib.data.request.ExecutePaymentReq;
import com.quamerex.cwlib.data.response.BuyFlowsResp;
import com.quamerex.cwlib.data.response.ExecutePaymentResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.reyun.sdk.TrackingIO;

import okhttp3.Call;

/**
 * 提交订单
 *
 */
public class SelectorPayActivity extends Activity {

    /**
     * llPay wraps the two payment-method rows and is hidden when a coupon covers the whole price.
     */
    private LinearLayout llPay,llZfb,llWx;
    private CheckBox cbZfb,cbWx;
    private TextView tvName,tvOrder,tvMoney,tvCoupon;
    /**
     * orderNo comes from the buy/flows response and is read by payment and by the pay callback;
     * couponid stays null until onActivityResult fills it; packages is copied from the Intent and
     * sent unchanged in BuyFlowsReq.
     */
    private String orderNo,packages,couponid;
    /**
     * Undiscounted price, the base from which onActivityResult subtracts the coupon value.
     */
    private double price;
    private int couponSize;
    private WeiXinLoadingDialog loadingDialog;
    /**
     * Becomes false once a coupon brings the amount to zero or below, and the pay button then
     * skips the payment-method check.
     */
    private boolean isShowPay = true;
    private FlowsInfo myFlowInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector_pay_activity);
        initDisplay();
    }

    private void initDisplay() {
        new HeaderUtils(this, "提交订单").setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        packages = getIntent().getStringExtra("packages");
        // The package arrives as a Serializable extra under payinfo; its price and trafficName
        // fill the order rows and its id goes into the buy request.
        myFlowInfo = (FlowsInfo) getIntent().getSerializableExtra("payinfo");
        price = myFlowInfo.price;
        couponSize = getIntent().getIntExtra("couponSize",0);
        llPay = (LinearLayout) findViewById(R.id.ll_pay);
        llZfb = (LinearLayout) findViewById(R.id.ll_pay_zfb);
        cbZfb = (CheckBox) findViewById(R.id.cb_pay_zfb);
        // The two rows act as a single choice: tapping one checks its box and swaps both
        // backgrounds, so after any tap exactly one box is checked.
        llZfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbZfb.setChecked(true);
                cbZfb.setBackgroundResource(R.drawable.cb_pay_on);
                cbWx.setChecked(false);
                cbWx.setBackgroundResource(R.drawable.cb_pay);
            }
        });
        llWx = (LinearLayout) findViewById(R.id.ll_pay_wx);
        cbWx = (CheckBox) findViewById(R.id.cb_pay_wx);
        llWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbZfb.setChecked(false);
                cbZfb.setBackgroundResource(R.drawable.cb_pay);
                cbWx.setChecked(true);
                cbWx.setBackgroundResource(R.drawable.cb_pay_on);
            }
        });
        tvCoupon = (TextView) findViewById(R.id.tv_coupon);
        tvCoupon.setText(couponSize+" 张可用");
        tvName = (TextView) findViewById(R.id.tv_pay_name);
        tvName.setText(myFlowInfo.trafficName);
        tvOrder = (TextView) findViewById(R.id.tv_pay_order);
        // Order price and amount due both start at the full price, shown by string concatenation
        // of a double, e.g. 30.0 gives 30.0元.
        tvOrder.setText(myFlowInfo.price+"元");
        //实际金额
        tvMoney = (TextView) findViewById(R.id.tv_pay_money);
        tvMoney.setText(price+"元");

        findViewById(R.id.rl_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("XZYHQ",null);//选择优惠券
                // Request code 1011 is the one onActivityResult matches; this screen passes
                // coupontype 2, where the member screen passes 1.
                startActivityForResult(new Intent(SelectorPayActivity.this,CouponActivity.class)
                        .putExtra("coupontype",2),1011);
            }
        });

        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("QDZF",null);//确定支付
                if (myFlowInfo == null){
                    Toast.makeText(SelectorPayActivity.this, "请选择支付商品", Toast.LENGTH_SHORT).show();
                    return;
                }
                // When the method section is hidden, neither box has to be checked.
                if (isShowPay && !cbWx.isChecked() && !cbZfb.isChecked()){
                    Toast.makeText(SelectorPayActivity.this,"请选择支付方式",Toast.LENGTH_SHORT).show();
                    return;
                }
                //下单
                if(cbZfb.isChecked()) {
                    doBuyFlowsReq("ALI_PAY");
                }else {
                    doBuyFlowsReq("WECHAT_PAY");
                }
            }
        });

    }

    /**
     * Shows the loading dialog, then posts the package id, channel, packages and couponid as JSON.
     * The callback cancels the dialog. When HomeActivity.headerError returns false and the body
     * has a non-empty orderNo, it stores that number and continues with payment on the same
     * channel. A null body shows the header's errorMsg; an empty orderNo ends the flow with no
     * message.
     */
    public void doBuyFlowsReq(final String payChannel){
        loadingDialog = WeiXinLoadingDialog.show(this);
        OkHttpUtils.post()
                .url("buy/flows")
                .params(new Gson().toJson(new BuyFlowsReq(myFlowInfo.id, payChannel,packages,couponid)))
                .build()
                .execute(new GenericsMyCallback<BuyFlowsResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(SelectorPayActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(BuyFlowsResp response, int id) {
                        loadingDialog.cancel();
                        if (!HomeActivity.headerError(SelectorPayActivity.this, response)) {
                            if (response.body == null){
                                Toast.makeText(SelectorPayActivity.this, response.header.errorMsg, Toast.LENGTH_SHORT).show();
                            }else if (!TextUtils.isEmpty(response.body.orderNo)) {
                                orderNo = response.body.orderNo;
                                payment(payChannel);
                            }
                        }
                    }
                });
    }

    /**
     * Needs orderNo from doBuyFlowsReq. Error codes 501, 502 and 503 show the server's message,
     * and isNoNeedPay goes straight to the success screen. Otherwise the channel string is mapped
     * to 1 or 2 and the body goes to pay, or a toast shows if the body is null.
     */
    private void payment(final String payChannel){
        OkHttpUtils.post()
                .url("executePayment", true)
                .params(new Gson().toJson(new ExecutePaymentReq(orderNo, payChannel)))
                .build()
                .execute(new GenericsMyCallback<ExecutePaymentResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(SelectorPayActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(ExecutePaymentResp response, int id) {
                        loadingDialog.cancel();
                        if (TextUtils.equals(response.header.errorCode,"501")
                                || TextUtils.equals(response.header.errorCode,"502")
                                || TextUtils.equals(response.header.errorCode,"503")) {
                            Toast.makeText(SelectorPayActivity.this, response.header.errorMsg, Toast.LENGTH_SHORT).show();
                        }else if (response.body != null && response.body.isNoNeedPay){
                            startActivity(new Intent(SelectorPayActivity.this, PaySuccessActivity.class).putExtra("orderid", orderNo));
                        }else {
                            // 1: Alipay, 2: WeChat Pay
                            int payChannelint = 1;
                            if (payChannel.equals("ALI_PAY")){
                                payChannelint = 1;
                            }else if (payChannel.equals("WECHAT_PAY")){
                                payChannelint = 2;
                            }
                            if (response.body != null){
                                pay(response.body,payChannelint);
                            }else {
                                Toast.makeText(SelectorPayActivity.this, "支付异常", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Builds one PayCallback for both providers: result 0 opens PaySuccessActivity with the
     * orderid, and any other value opens PayFailActivity. Channel 1 gives alipayInfo to AliPay;
     * channel 2 unpacks weChatInfo into WXPay.pay, or shows a toast if it is null; other values do
     * nothing.
     */
    private void pay(PayInfo payInfo,int payChannel){
        PayCallback payCallback = new PayCallback() {
            @Override
            public void callback(int result) {
                if (result == 0){
                    startActivity(new Intent(SelectorPayActivity.this,PaySuccessActivity.class).putExtra("orderid",orderNo));
                }else {
                    startActivity(new Intent(SelectorPayActivity.this,PayFailActivity.class));
                }
            }
        };

        switch (payChannel) {
            case 1:
                AliPay aliPay = AliPay.getInstance(this, payCallback);
                aliPay.pay(payInfo.alipayInfo);
                break;
            case 2:
                WXPay wxPay = WXPay.getInstance(this, payCallback);
                PayInfo.WxPayInfo weChatInfo = payInfo.weChatInfo;
                if (weChatInfo != null) {

                    wxPay.pay(weChatInfo.appId, weChatInfo.partnerId, weChatInfo.exPackage, weChatInfo.prepayId, weChatInfo.nonceStr, weChatInfo.timestamp, weChatInfo.sign);
                } else {
                    Toast.makeText(this, "支付失败！weChatInfo=null", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result for request 1011 is handled; a cancelled coupon screen leaves
        // couponid and the amount as they were.
        if (requestCode == 1011 && resultCode == RESULT_OK){
            couponid = data.getStringExtra("couponid");
            tvCoupon.setText("已选1张");
            // A missing couponprice counts as 0. Example: price 30.0 with coupon 10.0 gives 20.0元
            // and keeps the method section shown. A coupon of 30.0 or more gives 0元, hides the
            // section and clears isShowPay.
            Double couponprice = data.getDoubleExtra("couponprice",0.00);
            double showPrice = price - couponprice;
            if (showPrice>0){
                isShowPay = true;
                llPay.setVisibility(View.VISIBLE);
                tvMoney.setText(showPrice+"元");
            }else {
                isShowPay = false;
                llPay.setVisibility(View.GONE);
                tvMoney.setText("0元");
            }
        }

    }
}
