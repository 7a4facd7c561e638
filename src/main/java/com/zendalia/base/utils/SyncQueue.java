package com.zendalia.base.utils;

import java.util.ArrayList;

public class SyncQueue<T> {

	private final ArrayList<T> mQueue = new ArrayList<T>();
	private boolean mStackMode;

	public synchronized void enQueue(T obj) {
		mQueue.add(obj);
		notify();
	}

	public synchronized T deQueue() {
		// Re-checks after each wakeup and keeps waiting through interrupts, so this returns null
		// only if null was enqueued.
		while (mQueue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		T ret;
		if (mQueue.isEmpty()) {
			ret = null;
		} else {
			ret = mQueue.get(0);
			mQueue.remove(0);
		}
		return ret;
	}

	/**
	 * Waits at most once, up to expire ms (0 waits without limit), then returns null if the queue
	 * is still empty. Only this method honours stack mode.
	 */
	public synchronized T deQueue(long expire) {
		if (mQueue.isEmpty()) {
			try {
				wait(expire);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		T ret;
		if (mQueue.isEmpty()) {
			ret = null;
		} else {
			int index = mStackMode ? mQueue.size() - 1 : 0;
			ret = mQueue.get(index);
			mQueue.remove(index);
		}
		return ret;
	}

	public synchronized T popQueue(int time) {
		while (mQueue.isEmpty()) {
			try {
				wait(Math.max(time, 0));
				if(time > 0) {
					break;
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		T ret;
		if (mQueue.isEmpty()) {
			ret = null;
		} else {
			// Always takes the newest item, whatever the stack mode.
			ret = mQueue.get(mQueue.size() - 1);
			mQueue.remove(ret);
		}
		return ret;
	}
	

	public int size() {
		return mQueue.size();
	}

	public synchronized boolean remove(T obj) {
		return mQueue.remove(obj);
	}

	public synchronized void removeByFilter(IMatchFilter<T> filter) {
		if (filter != null) {
			// Matches are collected first because removing during the for-each would throw
			// ConcurrentModificationException.
			ArrayList<T> removeList = new ArrayList<T>();
			for (T t : mQueue) {
				if (filter.isMatch(t)) {
					removeList.add(t);
				}
			}
			if (removeList.size() > 0) {
				for (T t : removeList) {
					mQueue.remove(t);
				}
			}
		}
	}

	public synchronized void clean() {
		mQueue.clear();
		notify();
	}

	public synchronized boolean contains(T obj) {
		if (obj != null) {
			for (int i = mQueue.size() - 1; i >= 0; i--) {
				T t = mQueue.get(i);
				if (obj.equals(t)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public void setStackMode(boolean stackMode) {
		this.mStackMode = stackMode;
	}
	
	public void mergeFrom(SyncQueue<T> queue) {
		// The countdown only repeats size() times; each item comes from the other queue's head, so
		// its order is kept. The other queue is held while it is emptied, so none of its deQueue
		// calls waits, and this queue only afterwards, so two queues merging into each other
		// don't wait on each other.
		ArrayList<T> items = new ArrayList<T>();
		synchronized (queue) {
			for(int i = queue.size() - 1; i >= 0; i--) {
				items.add(queue.deQueue());
			}
		}
		synchronized (this) {
			mQueue.addAll(items);
			notifyAll();
		}
	}
	
	public interface IMatchFilter<T> {
		boolean isMatch(T obj);
	}
}
