/*
 * Request for buy/flows that carries an offer id, a pay channel, a coupon id, a package string and
 * the token.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class BuyFlowsReq extends BaseReq {

    public class Body {
        public String id;
        public String payChannel;
        public String couponId;
        public String appPackages;
        public String token;
    }

    public Body body = new Body();

    /**
     * Argument order differs from field order: appPackages comes before couponId. Both are
     * strings, so swapping them at a call site still compiles.
     */
    public BuyFlowsReq(final String id, final String payChannel,
                       final String appPackages,
                       final String couponId) {
        body.id = id;
        body.couponId = couponId;
        body.payChannel = payChannel;
        body.appPackages = appPackages;
        // The token is taken from TCWGlobalConstants when the request is built, not passed in.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "buy/flows";
    }
}
