// Stand-in for the host's string helper.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static String upperCase(String s) {
        return s == null ? null : s.toUpperCase();
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** Blank: null, or a value whose text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String[] split(String s, String separatorChars) {
        return org.apache.commons.lang.StringUtils.split(s, separatorChars);
    }

    /** Whether s is a non-empty string of digits. */
    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
