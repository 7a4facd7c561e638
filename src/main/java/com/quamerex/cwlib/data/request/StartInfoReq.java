/*
 * Request sent as startInfo with an empty body, so only the header carries data.
 */
package com.quamerex.cwlib.data.request;

public class StartInfoReq extends BaseReq {

    public class Body {

    }

    public Body body = new Body();

    public StartInfoReq() {
        header.faceCode = "startInfo";
    }
}
