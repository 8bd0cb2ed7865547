// Stand-in for the host's form metadata cache: a form's settings from forms/<id>.json.
package kd.bos.form;

import standin.Meta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Meta.type(formId).getName(), Meta.plugins(formId));
    }
}
