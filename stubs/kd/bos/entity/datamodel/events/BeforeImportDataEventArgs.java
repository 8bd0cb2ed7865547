// Stand-in for the host's per-bill import event: the bill's source values, which a plug-in may change or cancel.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
    private final Map<String, Object> option;
    private boolean fireAfterImportData = true;

    /** option: the import's choices, such as importtype (new, or override). */
    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        super(sourceData);
        this.option = option;
    }

    /** A message for the import log about the whole bill. */
    public void setCancelMessage(String message) {
        getCancelMessages().add(message);
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
