/*
 * Token-only request sent as index/flows; the token is captured when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class IndexFlowsReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public IndexFlowsReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "index/flows";
    }
}
