// Stand-in for the host's portal JSON serialisation helper: the same as the data-entity one.
package kd.bos.portal.util;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
