// Stand-in for the host's localised string: one value, the current locale's.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /** The value in a language; the stand-in keeps the one value. */
    public LocaleString(String lang, String value) {
        this(value);
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
