/*
 * Token-only request sent as myCenterInfo; the token is captured when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class MyCenterInfoReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public MyCenterInfoReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "myCenterInfo";
    }
}
