/*
 * Base Runnable whose run() calls onExcute and postExcute only when preExecute returns true. With
 * goBack set, the constructor creates a Handler on the constructing thread, first preparing a
 * Looper if that thread had none. postExcute then posts mRunnable back to that thread. afterExcute
 * starts the Looper only when this constructor prepared it, and the calling thread stays inside
 * the loop. Tasks compare equal by getName().
 */
package com.zendalia.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 异步任务类
 */
public abstract class AbstractTask implements Runnable {
	protected Handler mHandler = null;
	protected ITaskListener mListener;
	protected boolean mExcuteSucc;
	protected boolean mGoBack = false;
	protected Runnable mRunnable;
	private boolean isPrepared = false;
	public Context mContext;

	/**
	 * goBack 为 true 时在当前线程创建 Handler，必要时先准备 Looper
	 */
	public AbstractTask(Context context, boolean goBack) {
		this.mContext = context;
		this.mGoBack = goBack;
		if (mGoBack) {
			if (Looper.myLooper() == null) {
				isPrepared = true;
				Looper.prepare();
			}
			this.mHandler = new Handler();
		}
	}

	protected abstract boolean preExecute();

	protected abstract void onExcute();

	protected void postExcute() {
		if (mGoBack && mRunnable != null) {
			mHandler.post(mRunnable);
		}
	}

	public void setRunable(Runnable runable) {
		this.mRunnable = runable;
	}

	public void setListener(ITaskListener listener) {
		this.mListener = listener;
	}

	public abstract LaunchMode getLaunchMode();

	public void afterExcute() {
		if (isPrepared) {
			Looper.loop();
		}
	}

	public abstract String getName();

	@Override
	public String toString() {
		return getName();
	}

	public void run() {
		if (preExecute()) {
			onExcute();
			postExcute();
		}
	}

	@Override
	public boolean equals(Object o) {
		return toString().equals(o.toString());
	}
}
