/*
 * Builds the request for one page of point income records: the body gets the current token and the
 * page number, and the header gets its face code.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 获取用户积分收入记录
 *
 */
public class UserInPointRecordsReq extends BaseReq {

    public Body body = new Body();

    public UserInPointRecordsReq(int startPage) {

        this.body.token = TCWGlobalConstants.getToken();
        this.body.startPage = startPage;
        this.header.faceCode = "user/in/points/records";
    }

    public class Body {
        public String token;
        public int startPage;
    }
}
