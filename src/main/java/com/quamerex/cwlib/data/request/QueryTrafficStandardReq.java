/*
 * Request for queryTrafficStandard keyed only by a mobile number; unlike most requests here, it
 * sends no token.
 */
package com.quamerex.cwlib.data.request;

public class QueryTrafficStandardReq extends BaseReq {

    public class Body {
        public String mobile;
    }

    public Body body = new Body();

    public QueryTrafficStandardReq(String mobile){
        body.mobile = mobile;
        header.faceCode = "queryTrafficStandard";
    }
}
