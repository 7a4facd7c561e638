/*
 * Builds the request for one page of point spending records; the body takes the token and the page
 * number as given, and the header gets its face code.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 获取用户积分支出记录
 *
 */
public class UserOutPointRecordsReq extends BaseReq {

    public Body body = new Body();

    public UserOutPointRecordsReq(int startPage) {

        this.body.token = TCWGlobalConstants.getToken();
        this.body.startPage = startPage;
        this.header.faceCode = "user/out/points/records";
    }

    public class Body {
        public String token;
        public int startPage;
    }
}
