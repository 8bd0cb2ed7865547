// Replacement of another module's model-value helper: reads typed values of the form's fields.
package kd.bd.mpdm.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {
    /** The referred record of an entry field on a row, or null when the field holds none. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String fieldKey, int row) {
        Object value = model.getValue(fieldKey, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The text of an entry field on a row, or null when the field is empty. */
    public static String getDataModelStringData(IDataModel model, String fieldKey, int row) {
        Object value = model.getValue(fieldKey, row);
        return value == null ? null : value.toString();
    }

    /** The date of a header field, or null. */
    public static Date getDataModelDateData(IDataModel model, String fieldKey) {
        Object value = model.getValue(fieldKey);
        return value instanceof Date ? (Date) value : null;
    }

    /** The text of a header field, or null. */
    public static String getDataModelStringData(IDataModel model, String fieldKey) {
        Object value = model.getValue(fieldKey);
        return value == null ? null : value.toString();
    }
}
