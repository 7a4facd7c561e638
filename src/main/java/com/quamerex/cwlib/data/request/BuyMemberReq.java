/*
 * Request for buy/member that carries an offer id, a pay channel, a coupon id and the token; it
 * has no package string.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class BuyMemberReq extends BaseReq {

    public class Body {
        public String id;
        public String payChannel;
        public String couponId;
        public String token;
    }

    public Body body = new Body();

    /**
     * All three parameters are strings, so arguments passed in the wrong order compile without
     * warning.
     */
    public BuyMemberReq(final String id, final String payChannel,
                        final String couponId) {
        body.id = id;
        body.couponId = couponId;
        body.payChannel = payChannel;
        // The token is read once at construction.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "buy/member";
    }
}
