/*
 * Point summary reply: the member icon and name, the spendable points as an integer, and the goods
 * those points can be exchanged for.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.ExchangeGoodsInfo;

/**
 * 获取积分相关信息返回
 *
 */
public class UserPointInfoResp extends BaseResp {

    public Body body;

    public class Body {

        public String memberIcon;
        public String memberName;

        /**
         * 用户可操作积分
         */
        public int points;
        /**
         * 兑换商品信息
         */
        public ExchangeGoodsInfo[] exchangeGoods;
    }
}
