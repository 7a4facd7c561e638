/*
 * Token-only request sent as coupons/flow; the token is captured when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class CouponsFlowReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public CouponsFlowReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "coupons/flow";
    }
}
