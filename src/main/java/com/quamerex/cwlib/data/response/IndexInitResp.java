/*
 * Reply carrying the home page's basic data: banners, the current VIP level, and both an effective
 * and a non-effective flow order object.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.BannersInfo;
import com.quamerex.cwlib.data.model.EffectiveOrderInfo;
import com.quamerex.cwlib.data.model.NoEffectiveOrderInfo;

/**
 * 请求一些基本信息返回
 *
 */
public class IndexInitResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * Reported separately from effectiveOrderInfo; nothing in this class links the flag to
         * that field.
         */
        public boolean hasEffectiveOrder;
        public String currentVipLevel;

        /**
         * 大标题轮播
         */
        public BannersInfo[] banners;

        /**
         * 会员有效的流量订单
         */
        public EffectiveOrderInfo effectiveOrderInfo;

        /**
         * 会员无效的流量订单
         */
        public NoEffectiveOrderInfo noEffectiveOrderInfo;
    }
}
