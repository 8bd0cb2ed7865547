// Stand-in for the host's thread pool: see ThreadPools, its tasks run inline.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
