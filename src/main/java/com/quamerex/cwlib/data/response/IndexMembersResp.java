/*
 * Reply for the membership page: the number of usable coupons and the list of VIP offers.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.VipInfos;

/**
 * 请求会员信息http返回
 *
 */
public class IndexMembersResp extends BaseResp {

    public Body body;

    /**
     * 会员信息列表
     *
     */
    public class Body {
        public int couponSize;
        public VipInfos[] vipInfos;
    }

}
