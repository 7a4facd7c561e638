/*
 * Request for createPaymentTask that carries the token, mobile, offer id, package size, discount,
 * price, pay channel and type.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class CreatePaymentTaskReq extends BaseReq {

    public class Body {
        public String token; // 口令
        public String payChannel; // 支付渠道
        public String type; // 类型
        public String mobile; // 手机号
        public String id;
        public int trafficPackage; // 流量包大小
        public double discount; // 折扣
        public double price;
    }

    public Body body = new Body();

    /**
     * Parameter order (mobile, id, size, discount, price, channel, type) differs from field order.
     * discount and price are adjacent doubles, and payChannel and type are adjacent strings, so a
     * swap at a call site compiles silently.
     */
    public CreatePaymentTaskReq(final String mobile,
                                final String id,
                                final int trafficPackage,
                                final double discount,
                                final double price,
                                final String payChannel,
                                final String type
    ) {
        // The token comes from TCWGlobalConstants at construction, not from the caller.
        body.token = TCWGlobalConstants.getToken();
        body.payChannel = payChannel;
        body.type = type;
        body.mobile = mobile;
        body.id = id;
        body.trafficPackage = trafficPackage;
        body.discount = discount;
        body.price = price;
        header.faceCode = "createPaymentTask";
    }
}
