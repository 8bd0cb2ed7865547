// Stand-in for the host's resource manager: the given text, with {0}-style and %s-style arguments put in.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result.contains("%") ? String.format(result, args) : result;
    }
}
