/*
 * Reply to a nickname change, returning the nickname.
 */
package com.quamerex.cwlib.data.response;

public class UserUpNickNameResp extends BaseResp {

    public Body body;

    public class Body {
        public String nickName;
    }
}
