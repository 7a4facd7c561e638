/*
 * Request sent as upgrade with an empty body, so only the header carries data.
 */
package com.quamerex.cwlib.data.request;

public class UpgradeReq extends BaseReq {

    public class Body {

    }

    public Body body = new Body();

    public UpgradeReq() {
        header.faceCode = "upgrade";
    }
}
