/*
 * Builds the user info request; the constructor copies the token from TCWGlobalConstants into the
 * body and sets the face code.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 请求用户信息
 */
public class UserInfoReq extends BaseReq {

    public Body body = new Body();

    public UserInfoReq() {

        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "user/info";
    }

    public class Body {
        public String token;
    }

}
