// Stand-in for the host's per-bill import event: the bill's source values, which a plug-in may change or cancel.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;
    private boolean fireAfterImportData = true;

    /** option: the import's choices, such as importtype (new, or override). */
    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** A message for the import log, at an entry row and column of the bill. */
    public void addCancelMessage(Integer rowIndex, Integer colIndex, String message) {
        cancelMessages.add("row " + rowIndex + ": " + message);
    }

    /** A message for the import log about the whole bill. */
    public void setCancelMessage(String message) {
        cancelMessages.add(message);
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
