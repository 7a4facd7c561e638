/*
 * Builds a task with createTask, makes this processor its listener, and runs the task only if
 * preExecute succeeds; the task's run() then calls preExecute a second time. Without a task
 * manager the task gets its own new thread; otherwise it is queued through HjTaskManager.
 * afterProcess runs right after dispatch and does not wait for the task to finish.
 */
package com.zendalia.base;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;

public abstract class AbstractProcessor<T extends AbstractTask, P> implements ITaskListener<P> {

	private static final String TAG = "AbstractProcessor";

	protected Context mContext;

	private HjTaskManager mTaskManager;

	public void setTaskManager(HjTaskManager taskManager){
		this.mTaskManager = taskManager;
	}

	private void doProcess(T task) {
		LogUtils.d(TAG, task.getName() + "  start process");

		if (mTaskManager == null) {
			startBySelf(task);
		} else {
			startByTaskManager(task);
		}
	}

	private void startByTaskManager(T task) {
		if (mTaskManager != null) {
			mTaskManager.add(task);
		}
	}

	private void startBySelf(T task) {
		Thread thread = new Thread(task);
		thread.start();
	}

	protected  boolean canProcess(T task) {
		boolean b = false;
		if (task.preExecute()) {
			LogUtils.d(TAG, task.getName() + "  can process");
			b = true;
		}
		return b;
	}

	protected void afterProcess(T task) {
		task.afterExcute();
	}


	protected abstract T createTask();

	public void process(){
		T task = createTask();
		if (task != null) {
			task.setListener(this);
			if (canProcess(task)) {
				doProcess(task);
				afterProcess(task);
			}
		}
	}
}
