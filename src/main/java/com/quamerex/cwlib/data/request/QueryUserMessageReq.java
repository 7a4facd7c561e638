/*
 * Paged request for queryUserMessage: startPage is the caller's string, and the token is read when
 * the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class QueryUserMessageReq extends BaseReq {

    public class Body {
        public String startPage;
        public String token;
    }

    public Body body = new Body();

    public QueryUserMessageReq(final String start) {
        body.startPage = start;
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "queryUserMessage";
    }
}
