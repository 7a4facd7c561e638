package com.quamerex.cwacer;

public interface PayCallback {
	
	/**
	 * 
	 * @param result : 0:成功  1:支付结果确认中  -1:错误
	 */
	public void callback(int result);
}
