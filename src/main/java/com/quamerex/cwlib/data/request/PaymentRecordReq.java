/*
 * Paged request for paymentRecord: the token is read at construction, and startPage is the
 * caller's string, passed through unchanged.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class PaymentRecordReq extends BaseReq {

    public class Body {
        public String token; // 口令
        public String startPage; // 开始的页数
    }


    public Body body = new Body();

    public PaymentRecordReq(final String start) {
        body.token = TCWGlobalConstants.getToken();
        body.startPage = start;
        header.faceCode = "paymentRecord";
    }
}
