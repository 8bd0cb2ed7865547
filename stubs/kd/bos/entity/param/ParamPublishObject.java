// Stand-in for the host's published parameter object of an app: the form that edits the app's parameters.
package kd.bos.entity.param;

public class ParamPublishObject {
    private final String formId;

    public ParamPublishObject(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
