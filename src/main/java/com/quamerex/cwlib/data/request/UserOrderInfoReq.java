/*
 * Builds the order detail request for one order id, sent with the token read at construction time;
 * the id is not checked here.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 获取用户订单详细信息
 *
 */
public class UserOrderInfoReq extends BaseReq {

    public Body body = new Body();

    public UserOrderInfoReq(String orderId) {

        body.token = TCWGlobalConstants.getToken();
        body.orderId = orderId;
        header.faceCode = "user/order/info";
    }

    public class Body {
        public String token;
        public String orderId;
    }
}
