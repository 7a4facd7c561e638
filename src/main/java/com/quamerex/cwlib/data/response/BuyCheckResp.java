/*
 * Reply to the VIP purchase app check, giving the selectable app limit, the VIP level and the
 * installed apps that match.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.AppMatchResult;

/**
 * 购买会员应用检测
 *
 */
public class BuyCheckResp extends BaseResp {

    public Body body;

    public class Body {
        public int maxSelectApps;
        public String vipLevel;

        /**
         * 已安装的可匹应用
         */
        public AppMatchResult[] packageResult;
    }

}
