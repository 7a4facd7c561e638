/*
 * Token-only request sent as dialogBoxCount; the token is read when the request is built.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class DialogBoxCountReq extends BaseReq {

    public class Body {
        public String token;
    }

    public Body body = new Body();

    public DialogBoxCountReq(){
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "dialogBoxCount";
    }
}
