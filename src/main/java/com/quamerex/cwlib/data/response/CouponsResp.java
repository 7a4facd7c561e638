/*
 * Reply listing usable coupons as an array in the body, which stays null until assigned.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.CouponsInfo;

/**
 * 购买各种优惠券返回
 *
 */
public class CouponsResp extends BaseResp {

    public Body body;

    public class Body {

        /**
         * 可用优惠券
         */
        public CouponsInfo[] coupons;
    }
}
