/*
 * Reply holding point income records as an array in the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PointRecordsInfo;

/**
 * 获取用户积分收入记录返回
 *
 */
public class UserInPointRecordsResp extends BaseResp {

    public Body body;

    public class Body {
        public PointRecordsInfo[] inRecords;
    }
}
