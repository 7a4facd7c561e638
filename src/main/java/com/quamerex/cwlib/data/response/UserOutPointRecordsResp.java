/*
 * Reply holding point spending records as an array in the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PointRecordsInfo;

/**
 * 获取用户积分支出记录返回
 *
 */
public class UserOutPointRecordsResp extends BaseResp {

    public Body body;

    public class Body {
        public PointRecordsInfo[] outRecords;
    }
}
