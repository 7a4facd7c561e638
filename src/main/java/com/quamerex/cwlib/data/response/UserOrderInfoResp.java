/*
 * Order detail reply; every field is a string, including price, payment success and creation time,
 * so callers parse them as needed.
 */
package com.quamerex.cwlib.data.response;

/**
 * 获取用户订单信息返回
 *
 */
public class UserOrderInfoResp extends BaseResp {

    public Body body;

    public class Body {
        public String phoneNumber;
        public String orderCode;
        public String price;
        public String productName;
        public String standard;
        /**
         * 是否支付成功
         */
        public String paidSuccess;
        /**
         * 创建时间
         */
        public String createTime;
        public String title;
    }

}
