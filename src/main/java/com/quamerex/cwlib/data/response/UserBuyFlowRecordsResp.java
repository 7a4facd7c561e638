/*
 * Reply with the user's monthly flow purchase history, as payment record entries in the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PayRecordsInfo;

/**
 * 请求用户购买包月流量历史记录返回
 *
 */
public class UserBuyFlowRecordsResp extends BaseResp {

    public Body body;


    public class Body {
        /**
         * 购买记录
         */
        public PayRecordsInfo[] flowRecords;
    }

}
