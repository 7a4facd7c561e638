/*
 * Holds the reply listing installed apps that matched; the body is null until assigned and also
 * carries the customizable app count and the VIP level.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.AppMatchResult;

/**
 * 本机已安装并匹配到的app
 *
 */
public class AppsInitMatchResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * 可匹配选择的应用
         */
        public int customizeAmount;

        /**
         * 已安装并匹配到的应用
         */
        public AppMatchResult[] packageResult;

        public String vipLevel;
    }
}
