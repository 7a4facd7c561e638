/*
 * Request for queryPaymentResult that carries a payment id and the token read at construction.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class QueryPaymentResultReq extends BaseReq {

    public class Body {
        public String paymentId;
        public String token;
    }

    public Body body = new Body();

    public QueryPaymentResultReq(final String payId) {
        // payId is stored as paymentId, the same field name ExecutePaymentReq uses.
        body.paymentId = payId;
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "queryPaymentResult";
    }
}
