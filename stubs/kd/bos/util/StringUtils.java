// Stand-in for the host's string helper (kd.bos.util): the same helpers as kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    /** Whether the text is a whole number, digits with an optional sign. */
    public static boolean isNumberString(String text) {
        return text != null && text.matches("[-+]?\\d+");
    }
}
