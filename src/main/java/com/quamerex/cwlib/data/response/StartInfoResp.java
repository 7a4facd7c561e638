/*
 * Reply for the home screen, with a count kept as a string and the home entries.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.HomeInfos;

/**
 * 得到手机是否开通流量http返回
 *
 */
public class StartInfoResp extends BaseResp {

    public Body body;

    /**
     * 得到手机是否开通流量
     *
     */
    public class Body {

        public String offCount;
        public HomeInfos[] homeInfos;
    }

}
