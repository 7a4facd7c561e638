/*
 * Result callback for a task: a code with either a typed result or an error message.
 */
package com.zendalia.base;

/**
 * 任务结果回调，由处理器实现
 */
public interface ITaskListener<P> {

	void finish(int code, P result);

	void onError(int code, String msg);
}
