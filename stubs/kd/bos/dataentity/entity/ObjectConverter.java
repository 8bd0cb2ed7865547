// Stand-in for the host's value converter: a value as the given type (text only here).
package kd.bos.dataentity.entity;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean nullAsDefault) {
        if (type != String.class) {
            throw new UnsupportedOperationException("convert to " + type.getName());
        }
        return value == null ? null : String.valueOf(value);
    }
}
