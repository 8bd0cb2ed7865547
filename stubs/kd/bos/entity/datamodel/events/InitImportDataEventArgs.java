// Stand-in for the host's import start event: every source bill of the import, as maps of field values.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, List<String>> cancelMessages = new HashMap<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** A message that cancels one bill of the import, at an entry row and column of it. */
    public void addCancelMessage(Integer billIndex, Integer rowIndex, Integer colIndex, String message) {
        cancelMessages.computeIfAbsent(billIndex, k -> new ArrayList<>()).add("row " + rowIndex + ": " + message);
    }

    /** The messages that cancel a bill, empty when it goes on. */
    public List<String> getCancelMessages(int billIndex) {
        return cancelMessages.getOrDefault(billIndex, new ArrayList<>());
    }
}
