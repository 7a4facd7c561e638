/*
 * Reply for the point goods page: the user's points as text, the member end time, and the goods on
 * offer.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PointGoodsInfos;

/**
 * 积分兑换商品http返回
 *
 */
public class QueryPointGoodsResp extends BaseResp {

    public Body body;

    /**
     * 积分兑换商品
     *
     */
    public class Body {

        public String point;

        /**
         * 会员结束时间
         */
        public String memberEndStart;
        /**
         * 积分兑换商品
         */
        public PointGoodsInfos[] pointGoodsInfos;
    }

}
