/*
 * Paged request for user/buy/records: the token is captured at construction, and startPage is
 * passed through as a string.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class UserBuyRecordsReq extends BaseReq {

    public class Body {
        public String token; // 口令
        public String startPage; // 开始的页数
    }

    public Body body = new Body();

    public UserBuyRecordsReq(final String start) {
        body.token = TCWGlobalConstants.getToken();
        body.startPage = start;
        header.faceCode = "user/buy/records";
    }
}
