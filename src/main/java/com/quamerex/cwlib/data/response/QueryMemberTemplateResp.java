/*
 * Reply with the membership template entries, as an array in a body that is null until assigned.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.MemberTemplateInfos;

/**
 * 会员信息模板返回
 *
 */
public class QueryMemberTemplateResp extends BaseResp {

    public Body body;

    public class Body {

        /**
         * 会员模板信息
         */
        public MemberTemplateInfos [] memberTemplateInfos;

    }
}
