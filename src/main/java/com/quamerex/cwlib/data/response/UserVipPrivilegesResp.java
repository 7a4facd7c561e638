/*
 * VIP privileges reply: the user's icon, nickname, member icon and name, the privilege list, and a
 * validity time kept as a string.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PrivilegesInfo;

/**
 * 获取用户icon和nickname返回
 *
 */
public class UserVipPrivilegesResp extends BaseResp {

    public Body body;

    public class Body {
        public String iconUrl;
        public String nickName;
        public String memberIcon;
        public String memberName;
        public PrivilegesInfo[] privileges;
        /**
         * 获取会员信息VipInfos  endDate
         */
        public String validateTime;
    }
}
