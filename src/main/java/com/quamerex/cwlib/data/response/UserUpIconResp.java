/*
 * Reply to an icon update, returning the icon URL.
 */
package com.quamerex.cwlib.data.response;

public class UserUpIconResp extends BaseResp {

    public Body body;

    public class Body {
        public String iconUrl;
    }
}
