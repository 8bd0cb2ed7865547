// Stand-in for the host's parameters of a form to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private OperationStatus status;
    private Map<String, Object> customParams = new HashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private final List<String> custPlugins = new ArrayList<>();

    /** A form to show from a map: formId names it, the other entries are its custom parameters; a pkId also opens that record to edit. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> parameters) {
        FormShowParameter parameter = parameters.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(parameters.get("pkId"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameters.forEach((key, value) -> {
            if ("formId".equals(key)) {
                parameter.setFormId((String) value);
            } else {
                parameter.setCustomParam(key, value);
            }
        });
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** ADDNEW unless set; a bill shown by its id with no status set opens that record to edit. */
    public OperationStatus getStatus() {
        return status != null ? status : this instanceof BillShowParameter && ((BillShowParameter) this).getPkId() != null
                ? OperationStatus.EDIT : OperationStatus.ADDNEW;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The stand-in opens forms outside any app. */
    public String getAppId() {
        return null;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The stand-in shows every form at once, so whether it is sent to the client now does not matter. */
    public void setSendToClient(boolean sendToClient) {
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /** The page id of the form that shows this one, or null. */
    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    /** Adds a plug-in, by class name, to the form's own plug-ins for this showing. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** The stand-in's list of the added plug-ins. */
    public List<String> custPlugins() {
        return custPlugins;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }


    public void setShowTitle(boolean showTitle) {
    }
}
