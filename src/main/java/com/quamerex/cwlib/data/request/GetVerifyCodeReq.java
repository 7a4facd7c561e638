/*
 * Request for send/sm that carries a mobile number and a fixed channel code; it needs no token.
 */
package com.quamerex.cwlib.data.request;

public class GetVerifyCodeReq extends BaseReq {

    public class Body {
        public String mobileNo;
        public String channelCode;
    }

    public Body body = new Body();

    public GetVerifyCodeReq(String mobileNo) {
        body.mobileNo = mobileNo;
        // This literal is also set by LoginReq, so changing it means changing both.
        body.channelCode = "YOUR_CHANNEL_CODE";
        header.faceCode = "send/sm";
    }
}
