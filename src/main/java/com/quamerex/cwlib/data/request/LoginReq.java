/*
 * Login request carrying a mobile number, a validation code and the same fixed channel code that
 * GetVerifyCodeReq sends; it has no token.
 */
package com.quamerex.cwlib.data.request;

public class LoginReq extends BaseReq {

    public class Body {
        public String mobileNo;
        public String validateCode;
        public String channelCode;
    }

    public Body body = new Body();

    public LoginReq(String mobileNo, String code) {
        body.mobileNo = mobileNo;
        body.validateCode = code;
        body.channelCode = "YOUR_CHANNEL_CODE";
        header.faceCode = "login";
    }
}
