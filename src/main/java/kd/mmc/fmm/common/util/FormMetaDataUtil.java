/*
 * Reads a form's layout metadata and keeps the controls whose parent id equals containerKey, in
 * the order the layout lists them; controls nested inside those children are not included.
 */
package kd.mmc.fmm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 表单布局元数据工具
 */
public class FormMetaDataUtil {

    /**
     * 取表单布局中某容器（如单据体）直接包含的控件，按布局顺序
     */
    public static List<ControlAp<?>> getContainerAps(String formId, String containerKey) {
        return MetadataServiceHelper.getFormMetadata(formId).getItems().stream()
                .filter(ap -> containerKey.equals(ap.getParentId())).collect(Collectors.toList());
    }
}
