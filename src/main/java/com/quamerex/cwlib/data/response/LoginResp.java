/*
 * Reply to verification code login, returning the token along with the mobile supplier, the VIP
 * level and the dialog flag.
 */
package com.quamerex.cwlib.data.response;

/**
 * 手机验证码登录获取token
 *
 */
public class LoginResp extends BaseResp {

    public Body body;

    public class Body {
        public String token;
        public String mobileSupplier;
        public String currentVipLevel;

        /**
         * 是否显示弹框
         */
        public boolean showBox;
    }
}
