/*
 * Request for apps/init/match that carries a package string and the current token in its body.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class AppsInitMatchReq extends BaseReq {

    public class Body {
        public String appPackages;
        public String token;
    }

    public Body body = new Body();

    public AppsInitMatchReq(final String appPackages) {
        body.appPackages = appPackages;
        // The token is read once here, so a request built before a token change keeps the old
        // value.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "apps/init/match";
    }
}
