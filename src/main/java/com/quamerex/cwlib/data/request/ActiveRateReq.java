/*
 * Request whose body holds only a deviceId, under faceCode activeRate; it attaches no token.
 */
package com.quamerex.cwlib.data.request;

public class ActiveRateReq extends BaseReq {
	
	public class Body {
		public String deviceId;
	}

	public Body body = new Body();

	public ActiveRateReq(String deviceId) {
		this.body.deviceId = deviceId;
		this.header.faceCode = "activeRate";
	}
}
