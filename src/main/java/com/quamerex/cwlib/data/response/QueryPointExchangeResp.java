/*
 * Reply listing point-for-flow exchange entries as an array in the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PointExchangeInfos;

/**
 * 积分兑换流量http返回
 *
 */
public class QueryPointExchangeResp extends BaseResp {

    public Body body;

    public class Body {

        /**
         * 积分兑换信息
         */
        public PointExchangeInfos[] pointExchangeInfos;
    }

}
