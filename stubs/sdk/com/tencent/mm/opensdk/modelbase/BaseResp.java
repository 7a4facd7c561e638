/*
 * Stand-in for the WeChat open SDK's BaseResp (com.tencent.mm.opensdk.modelbase): WeChat's answer
 * to a request. errCode 0 is success, -1 an error, -2 cancelled by the user.
 */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

	public int errCode;
}
