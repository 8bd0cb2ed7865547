// Stand-in for the host's thread pools: a task runs inline, so its work is done when the call returns.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        task.run();
    }
}
