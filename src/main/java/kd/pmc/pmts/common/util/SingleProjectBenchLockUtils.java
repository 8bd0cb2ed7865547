/*
 * 项目工作台编辑锁：工作台编辑项目计划时持有以项目id为键的锁。
 */
package kd.pmc.pmts.common.util;

import kd.bos.dlock.DLock;

/**
 * Builds the project-bench lock key from the project id, e.g. 1001 gives
 * pmts_singleprojectbench_1001.
 */
public class SingleProjectBenchLockUtils {

    /** 项目工作台的锁键 */
    public static String getLockKey(long projectId) {
        return "pmts_singleprojectbench_" + projectId;
    }

    /**
     * 项目计划是否正在项目工作台中编辑：锁被他人持有时返回true。
     */
    public static Boolean judgeProjectIsLock(long projectId) {
        DLock lock = DLock.create(getLockKey(projectId), "project bench");
        if (!lock.tryLock()) {
            return Boolean.TRUE;
        }
        // A lock acquired here is only a probe and is released at once, so the check leaves it
        // free for the bench.
        lock.unlock();
        return Boolean.FALSE;
    }
}
