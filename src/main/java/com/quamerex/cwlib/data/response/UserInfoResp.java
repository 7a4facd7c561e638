/*
 * User profile reply: phone, member name, icon URL, nickname, points and monthly totals as
 * strings, plus an integer coupon count.
 */
package com.quamerex.cwlib.data.response;

/**
 * 请求用户信息返回
 *
 */
public class UserInfoResp extends BaseResp {

    public Body body;

    public class Body {
        public String mobileNo;
        public String memberName;
        public String iconUrl;
        public String nickName;
        public String points;
        public int couponSize;
        public String totalThisMonth;
        public String restOfThisMonth;
    }
}
