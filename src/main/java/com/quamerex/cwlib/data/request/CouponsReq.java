/*
 * Paged coupons request: startPage arrives as a string, and the token is read at construction.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class CouponsReq extends BaseReq {

    public class Body {
        public String startPage;
        public String token;
    }

    public Body body = new Body();

    /**
     * The page is passed through unchanged, so any numbering rule belongs to the caller.
     */
    public CouponsReq(final String start) {
        body.startPage = start;
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "coupons";
    }
}
