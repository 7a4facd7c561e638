/*
 * Request for buy/check that carries a package string and the token.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class BuyCheckReq extends BaseReq {

    public class Body {
        public String appPackages;
        public String token;
    }

    public Body body = new Body();

    public BuyCheckReq(final String appPackages) {
        body.appPackages = appPackages;
        // The token is captured at construction; a request built before login keeps whatever
        // getToken returned then.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "buy/check";
    }
}
