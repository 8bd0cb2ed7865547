// Stand-in for the host's import event of one bill: the bill's source values and the messages that cancel it.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** A message for the import log, at an entry row and column of the bill. */
    public void addCancelMessage(Integer rowIndex, Integer colIndex, String message) {
        cancelMessages.add("row " + rowIndex + ": " + message);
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
}
