/*
 * Token-only request sent as coupons/member; the token is captured when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class CouponsMemberReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public CouponsMemberReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "coupons/member";
    }
}
