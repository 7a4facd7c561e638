/*
 * Builds the VIP privileges request, sending the caller's package string unchanged with the token;
 * any format of that string is up to the caller.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

/**
 * 获取用户的会员特权
 *
 */
public class UserVipPrivilegesReq extends BaseReq {

    public Body body = new Body();

    public UserVipPrivilegesReq(String appPackages) {

        body.appPackages = appPackages;
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "user/vip/privileges";
    }

    public class Body {
        public String token;
        public String appPackages;
    }
}
