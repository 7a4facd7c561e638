/*
 * Request for memberPaymentTask that carries memberStardardId, a pay channel and the token.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class MemberPaymentTaskReq extends BaseReq {

    public class Body {
        public String payChannel;
        public String memberStardardId;
        public String token;
    }

    public Body body = new Body();

    /**
     * memberStardardId comes first and payChannel second; both are strings, so a swap compiles.
     */
    public MemberPaymentTaskReq(String memberStardardId,
                                String payChannel) {
        body.payChannel = payChannel;
        body.memberStardardId = memberStardardId;
        // The token is read once when the request is built.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "memberPaymentTask";
    }
}
