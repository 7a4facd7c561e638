/*
 * Profile data for the personal center: membership and purchase flags, an expiry flag, the end
 * time string and the points, which arrive as text.
 */
package com.quamerex.cwlib.data.response;

/**
 * 我的里的个人信息
 *
 */
public class MyCenterInfoResp extends BaseResp {

    public Body body;


    public class Body {
        public boolean wereMember;

        /**
         * 会员、体验会员到期时间
         */
        public String memberEndStart;

        /**
         * 是否过期
         */
        public boolean overdue;
        /**
         * 用户积分
         */
        public String point;
        /**
         * 是否购买过会员流量
         */
        public boolean wereBuyed;
    }
}
