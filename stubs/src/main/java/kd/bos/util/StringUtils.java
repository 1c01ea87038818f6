/*
 * Stand-in for the host platform: string checks.
 */
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for an empty text and for a plain decimal number such as "12" or "12.5". */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("(\\d+(\\.\\d+)?)?");
    }
}
