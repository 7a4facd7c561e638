/*
 * Builds the request for the user's point summary, carrying only the token captured when the
 * object is constructed.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 获取用户积分相关信息
 *
 */
public class UserPointInfoReq extends BaseReq {

    public Body body = new Body();

    public UserPointInfoReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "user/points/info";
    }

    public class Body {
        public String token;
    }
}
