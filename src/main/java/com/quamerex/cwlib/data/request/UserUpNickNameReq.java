/*
 * Builds the nickname change request: the new name and the current token go into the body, and the
 * header is given the nickname face code.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 修改一个昵称
 *
 */
public class UserUpNickNameReq extends BaseReq {

    public Body body = new Body();

    public UserUpNickNameReq(String nickName) {

        this.body.nickName = nickName;
        this.body.token = TCWGlobalConstants.getToken();
        this.header.faceCode = "user/up/nickname";
    }

    public class Body {
        public String token;
        public String nickName;
    }

}
