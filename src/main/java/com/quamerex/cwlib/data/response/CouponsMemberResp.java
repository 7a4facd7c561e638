/*
 * Reply to the membership coupon check, with the coupon data held in body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.CouponsInfo;

/**
 * 获取购买会员优惠券检测返回
 *
 */
public class CouponsMemberResp extends BaseResp {

    public CouponsResp.Body body;

    public class Body {
        public CouponsInfo coupons;
    }
}
