package com.zendalia.base;

/**
 * addnew 直接加入队列；updateold 先移除队列中同名的任务
 */
public enum LaunchMode {
	addnew, updateold
}
