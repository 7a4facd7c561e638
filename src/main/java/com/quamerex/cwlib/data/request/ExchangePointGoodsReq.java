/*
 * Request for user/exchangePointGoods that carries the chosen goods id and the token.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class ExchangePointGoodsReq extends BaseReq {

    public class Body {
        public String token;
        public String pointGoodsId;
    }

    public Body body = new Body();

    public ExchangePointGoodsReq(String pointGoodsId){
        // The token is captured at construction; pointGoodsId is passed through unchanged.
        body.token = TCWGlobalConstants.getToken();
        body.pointGoodsId = pointGoodsId;
        header.faceCode = "user/exchangePointGoods";
    }
}
