// Stand-in for the host's thread pools: a task runs inline, so its work is done when the call returns.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import com.google.common.util.concurrent.MoreExecutors;

public class ThreadPools {
    /** A pool that runs each task inline when it is submitted. */
    public static ExecutorService newCachedExecutorService(String name) {
        return MoreExecutors.newDirectExecutorService();
    }

    /** A pool of the given size that runs each task inline. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return Runnable::run;
    }

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        task.run();
    }
}
