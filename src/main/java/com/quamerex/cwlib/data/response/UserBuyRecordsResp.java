/*
 * Reply with purchase history split into flow and membership lists, both typed as point record
 * entries.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PointRecordsInfo;

/**
 * 获取用户购买信息
 *
 */
public class UserBuyRecordsResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * 流量购买记录
         */
        public PointRecordsInfo[] flowRecords;
        /**
         * 会员购买记录
         */
        public PointRecordsInfo[] memberRecords;
    }
}
