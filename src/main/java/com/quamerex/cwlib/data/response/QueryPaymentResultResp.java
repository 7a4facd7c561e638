/*
 * Reply for a purchase result query; every field, amount and status included, is kept as a string.
 */
package com.quamerex.cwlib.data.response;

/**
 * 获取购买结果
 *
 */
public class QueryPaymentResultResp extends BaseResp {

    public Body body;

    /**
     * 获取购买结果
     *
     */
    public class Body {

        public String code;
        public String mobile;
        public String paidAmount;
        public String payStatus;
        public String trafficPackage;
        public String createTime;
    }
}
