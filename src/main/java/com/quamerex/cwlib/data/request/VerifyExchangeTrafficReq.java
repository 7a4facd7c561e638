/*
 * Builds the request that checks whether a point goods exchange can run; the goods id and the
 * current token fill the body before the face code is set.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 验证订单是否可执行
 *
 */
public class VerifyExchangeTrafficReq extends BaseReq {

    public Body body = new Body();

    public VerifyExchangeTrafficReq(String pointGoodsId) {

        this.body.pointGoodsId = pointGoodsId;
        this.body.token = TCWGlobalConstants.getToken();
        this.header.faceCode = "verifyExchangeTraffic";
    }

    public class Body {
        public String pointGoodsId;
        public String token;
    }


}
