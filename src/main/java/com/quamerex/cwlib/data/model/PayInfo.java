/*
 * Payment data: a flag for when no payment is needed, an Alipay info string, and a nested set of
 * WeChat pay parameters.
 */
package com.quamerex.cwlib.data.model;

public class PayInfo {

    public boolean isNoNeedPay;
    public String alipayInfo;
    public WxPayInfo weChatInfo;

    /**
     * Non-static inner class, so code outside PayInfo can only create one through an enclosing
     * PayInfo instance.
     */
    public class WxPayInfo {
        public String sign;
        public String nonceStr;
        public String prepayId;
        public String appId;
        public String timestamp;
        public String partnerId;
        public String exPackage;
    }
}
