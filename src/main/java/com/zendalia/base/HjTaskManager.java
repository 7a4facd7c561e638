/*
 * Runs AbstractTasks on a ThreadPoolExecutor whose core and maximum sizes both equal excuteSize,
 * backed by a 32-slot queue. For LaunchMode.updateold, add() first removes queued tasks with the
 * same name before executing the new one. Once the queue is full and every thread is busy, the
 * empty handler drops tasks silently.
 */
package com.zendalia.base;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HjTaskManager {

    private static long KEEP_ALIVE_SECONDS = 5;

    public static int MOD_SINGLE = 1;

    public static int MOD_NORMAL = 3;

    public static int MOD_DOWNLOAD = 3;

    private Context mContext;

    private ArrayBlockingQueue<Runnable> runnables;

    private ThreadPoolExecutor mExcutor;

    public HjTaskManager(Context c,int excuteSize) {
        this.mContext = c;
        runnables = new ArrayBlockingQueue<Runnable>(32);
        mExcutor = new ThreadPoolExecutor(excuteSize, excuteSize,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, runnables,handler);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the executor
     * is built.
     */
    RejectedExecutionHandler handler = new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable runnable,
                                      ThreadPoolExecutor executor) {

        };
    };

    public <T extends AbstractTask> void add(T task) {
        if(task.getLaunchMode() == LaunchMode.updateold){
            for (Runnable t :runnables){
                if(t.equals(task)){
                    runnables.remove(t);
                }
            }
        }
        mExcutor.execute(task);
    }

}
