/*
 * Reply with the user's messages, held as an array inside a body that is null until assigned.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.UserMessageInfos;

/**
 * 查看消息列表返回
 *
 */
public class QueryUserMessageResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * 用户消息信息
         */
        public UserMessageInfos[] userMessageInfos;

    }

}
