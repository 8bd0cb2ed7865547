/*
 * Carries the selected WBS, task and milestone collections to
 * SaveStandardTaskUtils.saveStandardTask, which reads each through its getter.
 */
package kd.pmc.pmts.common.model;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 另存为标准任务：选中的WBS、任务和里程碑
 */
public class SaveStandardTaskModel {

    private final DynamicObjectCollection wbsCol;

    private final DynamicObjectCollection taskCol;

    private final DynamicObjectCollection mileCol;

    /**
     * Keeps the references as given, without copying; none may be null, because saveStandardTask
     * iterates each one.
     */
    public SaveStandardTaskModel(DynamicObjectCollection wbsCol, DynamicObjectCollection taskCol, DynamicObjectCollection mileCol) {
        this.wbsCol = wbsCol;
        this.taskCol = taskCol;
        this.mileCol = mileCol;
    }

    public DynamicObjectCollection getWbsCol() {
        return wbsCol;
    }

    public DynamicObjectCollection getTaskCol() {
        return taskCol;
    }

    public DynamicObjectCollection getMileCol() {
        return mileCol;
    }
}
