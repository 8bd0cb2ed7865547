// Stand-in for the host's form view: what a plug-in asks of the open form.
package kd.bos.form;


import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    /** A service of the view; the stand-in serves its IPageCache. */
    <T> T getService(Class<T> type);

    String getPageId();

    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    /** Sends the named controls' values, or the whole form's, to the client again. */
    void updateView(String... keys);

    /** The id of the entity the form shows. */
    String getEntityId();

    void showMessage(String message);

    void showSuccessNotification(String message);

    /** Changes a control's metadata (style, caption, …) on the client. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Sends one entry row's values to the client again. */
    void updateView(String entryKey, int row);

    /** The form that showed this one, or null. */
    IFormView getParentView();

    /** Keeps the show parameter, as changed by the plug-ins, for the page's later requests. */
    void cacheFormShowParameter();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** A confirm whose answer brings customValue back to the listener. */
    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue);

    void showOperationResult(OperationResult result);

    void showForm(FormShowParameter parameter);

    /** The open form with the page id, or null. */
    IFormView getView(String pageId);

    /** The open form with the page id, without running its plug-ins. */
    IFormView getViewNoPlugin(String pageId);

    void showFieldTip(FieldTip tip);

    /** Sends the changes of another view (a child shown in a container) to the client. */
    void sendFormAction(IFormView view);

    void addClientCallBack(String name);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void close();

    /** The portal's main view; the stand-in has no portal, so null. */
    IFormView getMainView();
}
