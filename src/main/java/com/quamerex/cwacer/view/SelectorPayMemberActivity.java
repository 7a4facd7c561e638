/*
 * Shows the order for a membership passed in the launching Intent and pays for it the same way as
 * the traffic-package screen, but through buy/member. The pay button calls doBuyMemberReq, which
 * creates an order and stores orderNo. payment then asks executePayment how to pay, and pay runs
 * AliPay or WXPay. When the order is paid, or no payment is due, a LoginEvent is posted on the
 * default EventBus before PaySuccessActivity opens. A coupon result from request 1012 changes
 * couponid, the shown amount and the visibility of the payment-method section.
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
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwacer.wxpay.WXPay;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.MemberInfos;
import com.quamerex.cwlib.data.model.PayInfo;
import com.quamerex.cwlib.data.request.BuyMemberReq;
import com.quamerex.cwlib.data.request.ExecutePaymentReq;
import com.quamerex.cwlib.data.response.BuyMemberResp;
import com.quamerex.cwlib.data.response.ExecutePaymentResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import okhttp3.Call;

/**
 * 提交订单
 *
 * 会员购买
 */
public class SelectorPayMemberActivity extends Activity {

    /**
     * llPay holds both payment-method rows and is hidden when a coupon covers the full price.
     */
    private LinearLayout llPay,llZfb,llWx;
    private CheckBox cbZfb,cbWx;
    private TextView tvName,tvOrder,tvMoney,tvCoupon;
    private double price;//购买商品的价格（元）
    /**
     * Set from the buy/member response; read by payment and by the PayCallback to pass orderid to
     * the success screen.
     */
    private String orderNo;
    private WeiXinLoadingDialog loadingDialog;
    private int couponSize;
    /**
     * Stays null unless a coupon is confirmed in onActivityResult; sent as-is in BuyMemberReq.
     */
    private String couponid;
    private MemberInfos myMemberInfos;
    /**
     * Cleared when the coupon leaves nothing to pay, letting the pay button skip the method check.
     */
    private boolean isShowPay = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since window features can't be requested after content
        // is added.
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
        // The membership comes in as a Serializable extra named memberInfo; price and name fill
        // the order rows and id goes into the buy request.
        myMemberInfos = (MemberInfos) getIntent().getSerializableExtra("memberInfo");
        price = myMemberInfos.price;
        couponSize = getIntent().getIntExtra("couponSize",0);
        llPay = (LinearLayout) findViewById(R.id.ll_pay);
        llZfb = (LinearLayout) findViewById(R.id.ll_pay_zfb);
        cbZfb = (CheckBox) findViewById(R.id.cb_pay_zfb);
        // Tapping either row checks its own box, unchecks the other and swaps the backgrounds, so
        // the two act as one choice.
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
        tvName.setText(myMemberInfos.name);
        tvOrder = (TextView) findViewById(R.id.tv_pay_order);
        tvOrder.setText(myMemberInfos.price+"元");
        //实际金额
        tvMoney = (TextView) findViewById(R.id.tv_pay_money);
        // Starts at the full price; onActivityResult replaces it after a coupon, e.g. 30.0 becomes
        // 30.0元 here.
        tvMoney.setText(price+"元");

        findViewById(R.id.rl_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("XZYHQ",null);//选择优惠券
                // Request code 1012 is what onActivityResult waits for; coupontype 1 is sent to
                // CouponActivity.
                startActivityForResult(new Intent(SelectorPayMemberActivity.this,CouponActivity.class)
                        .putExtra("coupontype",1),1012);
            }
        });
        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("QDZF",null);//确定支付
                // With the method section hidden, the check is skipped and the channel falls to
                // the else branch below.
                if (isShowPay && !cbWx.isChecked() && !cbZfb.isChecked()) {
                    Toast.makeText(SelectorPayMemberActivity.this,"请选择支付方式",Toast.LENGTH_SHORT).show();
                    return ;
                }
                //下单
                if(cbZfb.isChecked()) {
                    doBuyMemberReq("ALI_PAY");
                }else {
                    doBuyMemberReq("WECHAT_PAY");
                }
            }
        });

    }

    /**
     * Shows the loading dialog and posts the membership id, channel and couponid as JSON. On a
     * response the dialog is cancelled. If HomeActivity.headerError returns false, a null body
     * shows the header's errorMsg, while any non-null orderNo, even an empty one, is stored and
     * passed to payment with the same channel.
     */
    public void doBuyMemberReq(final String payChannel){
        loadingDialog = WeiXinLoadingDialog.show(this);
        OkHttpUtils.post()
                .url("buy/member")
                .params(new Gson().toJson(new BuyMemberReq(myMemberInfos.id,payChannel,couponid)))
                .build()
                .execute(new GenericsMyCallback<BuyMemberResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(SelectorPayMemberActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(BuyMemberResp response, int id) {
                        loadingDialog.cancel();
                        if (!HomeActivity.headerError(SelectorPayMemberActivity.this, response)) {
                            if (response.body == null){
                                Toast.makeText(SelectorPayMemberActivity.this, response.header.errorMsg, Toast.LENGTH_SHORT).show();
                            }else if (response.body.orderNo != null) {
                                orderNo = response.body.orderNo;
                                payment(payChannel);
                            }
                        }
                    }
                });
    }

    /**
     * Uses orderNo set by doBuyMemberReq. Codes 501, 502 and 503 show the server message. A null
     * body is caught before isNoNeedPay is read, so the last branch always calls pay with a
     * non-null body after mapping ALI_PAY to 1 and WECHAT_PAY to 2.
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
                        Toast.makeText(SelectorPayMemberActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(ExecutePaymentResp response, int id) {
                        loadingDialog.cancel();
                        if (TextUtils.equals(response.header.errorCode,"501")
                                || TextUtils.equals(response.header.errorCode,"502")
                                || TextUtils.equals(response.header.errorCode,"503")) {
                            Toast.makeText(SelectorPayMemberActivity.this, response.header.errorMsg, Toast.LENGTH_SHORT).show();
                        }else if (response.body == null){
                            Toast.makeText(SelectorPayMemberActivity.this, "支付异常", Toast.LENGTH_SHORT).show();
                        }else if (response.body.isNoNeedPay){
                            // Nothing left to pay: the membership is bought, as after a payment.
                            EventBus.getDefault().post(new LoginEvent());
                            startActivity(new Intent(SelectorPayMemberActivity.this, PaySuccessActivity.class).putExtra("orderid", orderNo));
                        }else {
                            // 1: Alipay, 2: WeChat Pay
                            int payChannelint = 1;
                            if (payChannel.equals("ALI_PAY")){
                                payChannelint = 1;
                            }else if (payChannel.equals("WECHAT_PAY")){
                                payChannelint = 2;
                            }
                            pay(response.body,payChannelint);
                        }
                    }
                });
    }

    /**
     * Result 0 from either provider counts as success; any other value opens PayFailActivity.
     * Channel 1 passes alipayInfo to AliPay, and channel 2 passes the weChatInfo fields to WXPay
     * or shows a toast if they are missing.
     */
    private void pay(PayInfo payInfo,int payChannel){
        PayCallback payCallback = new PayCallback() {
            @Override
            public void callback(int result) {
                if (result == 0){
                    // Posted before opening the success screen, matching the isNoNeedPay branch of
                    // payment.
                    EventBus.getDefault().post(new LoginEvent());
                    startActivity(new Intent(SelectorPayMemberActivity.this,PaySuccessActivity.class).putExtra("orderid",orderNo));
                }else {
                    startActivity(new Intent(SelectorPayMemberActivity.this,PayFailActivity.class));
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
        // Ignores other request codes and cancelled results, so the earlier coupon and amount stay
        // in effect.
        if (requestCode == 1012 && resultCode == RESULT_OK){
            couponid = data.getStringExtra("couponid");
            tvCoupon.setText("已选1张");
            // A missing couponprice reads as 0. Example: price 30.0 with coupon 10.0 shows 20.0元;
            // a coupon of 30.0 or more shows 0元, hides the method section and sets isShowPay
            // false.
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
