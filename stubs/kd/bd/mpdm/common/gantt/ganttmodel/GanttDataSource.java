// Stand-in for another module's gantt data source: the entity of a gantt's work objects and the entries and fields of their relations.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttDataSource {
    private final String entityFlag;
    private final String postRalationFlag;
    private final String postentity;
    private final String postRalation;
    private final String preralationFlag;
    private final String preentity;
    private final String preralation;

    /** The entity; the successor entry, its link field and relation field; the predecessor entry, its link field and relation field. */
    public GanttDataSource(String entityFlag, String postRalationFlag, String postentity, String postRalation, String preralationFlag,
            String preentity, String preralation) {
        this.entityFlag = entityFlag;
        this.postRalationFlag = postRalationFlag;
        this.postentity = postentity;
        this.postRalation = postRalation;
        this.preralationFlag = preralationFlag;
        this.preentity = preentity;
        this.preralation = preralation;
    }

    public String getEntityFlag() {
        return entityFlag;
    }

    public String getPostRalationFlag() {
        return postRalationFlag;
    }

    public String getPostentity() {
        return postentity;
    }

    public String getPostRalation() {
        return postRalation;
    }

    public String getPreralationFlag() {
        return preralationFlag;
    }

    public String getPreentity() {
        return preentity;
    }

    public String getPreralation() {
        return preralation;
    }
}
