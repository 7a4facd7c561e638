/*
 * Builds the request for the user's point records without paging; the body holds only the token
 * taken at construction.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 获取用户积分记录
 *
 */
public class UserPointRecordsReq extends BaseReq {

    public Body body = new Body();

    public UserPointRecordsReq() {

        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "user/point/records";
    }

    public class Body {
        public String token;
    }
}
