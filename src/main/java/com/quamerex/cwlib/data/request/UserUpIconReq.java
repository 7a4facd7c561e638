/*
 * Builds the icon update request; its body carries only the current token, and the header gets the
 * icon update face code.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class UserUpIconReq extends BaseReq {

    public Body body = new Body();

    public UserUpIconReq() {

        this.body.token = TCWGlobalConstants.getToken();
        this.header.faceCode = "/user/up/icon";
    }

    public class Body {
        public String token;
    }
}
