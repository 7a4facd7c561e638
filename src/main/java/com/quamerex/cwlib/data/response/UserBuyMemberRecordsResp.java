/*
 * Reply with the user's membership purchase history, as payment record entries in the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PayRecordsInfo;

/**
 * 获取用户购买会员记录返回
 *
 */
public class UserBuyMemberRecordsResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * 购买记录
         */
        public PayRecordsInfo[] memberRecords;
    }
}
