/*
 * Token-only request sent as queryMemberTemplate; the token is captured when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class QueryMemberTemplateReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public QueryMemberTemplateReq() {
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "queryMemberTemplate";
    }
}
