// Stand-in for the host's form-showing helper.
package kd.bos.form;

public class ShowFormHelper {
    /** The business app of a shown form: its form id's prefix, as in pmpd_project. */
    public static String getBizAppId(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        return formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId;
    }
}
