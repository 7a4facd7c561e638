/*
 * Paged request for queryPointExchange: startPage is the caller's string, and the token is read
 * when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class QueryPointExchangeReq extends BaseReq {

    public class Body {
        public String token;
        public String startPage;
    }

    public Body body = new Body();

    public QueryPointExchangeReq(final String start) {
        body.startPage = start;
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "queryPointExchange";
    }
}
