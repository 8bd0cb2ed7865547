// Stand-in for the host's report of one source bill of a conversion: why it failed.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
