/*
 * Stand-in for the WeChat open SDK's IWXAPI (com.tencent.mm.opensdk.openapi), the app's line to
 * the WeChat client. The client would answer through an entry activity of the app; here the
 * answer goes to the handler given with the request (see WXAPIFactory).
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {

	boolean sendReq(PayReq req, IWXAPIEventHandler handler);
}
