/*
 * Payment result reply whose body is a PayInfo directly, with no wrapper.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PayInfo;

/**
 * 获取支付结果http返回
 *
 */
public class ExecutePaymentResp extends BaseResp {

    public PayInfo body;
}
