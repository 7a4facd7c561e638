/*
 * Reply holding both income and spending point records, each as its own array in the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PointRecordsInfo;

/**
 * 获取用户积分记录返回
 *
 */
public class UserPointRecordsResp extends BaseResp {

    public Body body;

    public class Body {
        public PointRecordsInfo[] inRecords;
        public PointRecordsInfo[] outRecords;
    }
}
