/*
 * Header shared by the response classes: face code, response code, and an error code with its
 * message.
 */
package com.quamerex.cwlib.data.response;

public class BaseResp {

    public Header header;

    public class Header {
        public String faceCode;
        public String respCode;
        public String errorCode;
        public String errorMsg;
    }

}
