package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * Token-only request sent as logout; the token read at construction goes out with the request.
 */
public class LogoutReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public LogoutReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "logout";
    }
}
