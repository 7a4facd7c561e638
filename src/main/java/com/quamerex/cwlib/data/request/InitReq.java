/*
 * Request for init whose body carries only the package string, with no token.
 */
package com.quamerex.cwlib.data.request;

public class InitReq extends BaseReq {

    public class Body {
        public String appPackages;
    }

    public Body body = new Body();

    public InitReq(final String appPackages) {
        header.faceCode = "init";
        body.appPackages = appPackages;
    }
}
