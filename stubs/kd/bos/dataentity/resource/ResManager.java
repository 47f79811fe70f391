/*
 * Stand-in for the ERP platform's resource manager. The platform would look the text up by resource
 * id in a language pack; this stand-in has none, so the given text is what is formatted.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

    private ResManager() {
    }

    /** The text with {0}, {1}, ... replaced by the args. */
    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        return MessageFormat.format(text, args);
    }
}
