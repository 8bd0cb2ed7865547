// Stand-in for the host's show-parameter helper.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list with the host's F7 style and multi-select choice, which the stand-in does not keep. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean isMultiSelect) {
        return createShowListForm(billFormId, isLookUp);
    }

    /** A list of a bill's records; a lookup list (isLookUp) when the user picks from it. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setBillFormId(billFormId);
        return parameter;
    }

    /** The business app of a shown form: its form id's prefix, as in pmpd_project. */
    public static String getBizAppId(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        return formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId;
    }
}
