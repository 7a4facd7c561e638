/*
 * Base of every request class here: each one gets a Header with terminal set to Android and the
 * client version, and its subclass constructor fills in faceCode.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class BaseReq {

    public class Header{
        public String faceCode;
        public String terminal = "Android";
        /**
         * Read from TCWGlobalConstants each time a request is built, not when it is sent.
         */
        public String version = TCWGlobalConstants.ClientVersionName;
    }

    public Header header = new Header();
}
