/*
 * Startup reply with package entries for the internal switch plus two flags; both booleans default
 * to false when unset.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.InitInfo;

public class InitResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * 内部开关将被屏蔽app的包名
         */
        public InitInfo[] pinfos;
        public boolean baiduDownload;
        /**
         * 是否需要发送udp数据包，默认false
         */
        public boolean sendUDP;

    }
}
