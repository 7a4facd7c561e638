/*
 * Reply to a membership purchase; its body carries just the order number.
 */
package com.quamerex.cwlib.data.response;

/**
 * 购买会员信息
 *
 */
public class BuyMemberResp extends BaseResp {

    public Body body;

    public class Body {
        public String orderNo;

    }
}
