/*
 * Error code and message pair whose defaults, -1 and a generic text, stand unless a parser
 * overwrites them.
 */
package com.zendalia.rsdk.report.raw.inner;

public class ErrorInfo {
	
	public int errorCode = -1;

	public String errorMessage = "UNKNOW_ERROR";

	@Override
	public String toString() {
		return "errorcode = " + errorCode + ";errorMessage = " + errorMessage;
	}
}
