/*
 * Request for index/members that carries a package string and the current token.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class IndexMembersReq extends BaseReq {

    public class Body {
        public String appPackages;
        public String token;
    }

    public Body body = new Body();

    public IndexMembersReq(final String appPackages) {
        body.appPackages = appPackages;
        // The token is read at construction; a request built before a token change keeps the old
        // value.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "index/members";
    }
}
