// Stand-in for the host's attachment of a converted bill: its uid and name.
package kd.bos.entity.botp.runtime;

public class AttachmentItemInfo {
    private final String uid;
    private final String name;

    public AttachmentItemInfo(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
