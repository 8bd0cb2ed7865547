/*
 * Deprecated after-build decorator that forwards the data map to its parent's decorator unchanged.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAfterBuildDecorator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.fmm.formplugin.mftbom.MFTBOMList;

@Deprecated
public class TaskAfterBuildSchemeDecorator extends AbstractAfterBuildDecorator {

    /**
     * The logger category is taken from MFTBOMList.class, so any output is filed under that class
     * name.
     */
    private final static Log logger = LogFactory.getLog(MFTBOMList.class);

    @Override
    public void decorator(Map<String, Object> data) {
        super.decorator(data);
    }
}
