/*
 * HTTP method a task requests; HjDownloadTask always returns Get.
 */
package com.zendalia.base;

public enum ReqType {
	Get, Post
}
