// Stand-in for another module's decorator of a gantt build's whole data (rows and bars), configured by class name in the gantt's metadata.
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.Map;

public abstract class AbstractAfterBuildDecorator {
    /** Changes the built data (dataList, taskDataList); the base changes nothing. */
    public void decorator(Map<String, Object> data) {
    }
}
