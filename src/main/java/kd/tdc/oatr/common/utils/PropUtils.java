package kd.tdc.oatr.common.utils;

/**
 * Property paths of a reference field.
 */
public final class PropUtils {

    private PropUtils() {
    }

    public static String getIdDot(String field) {
        return field + ".id";
    }

    public static String getNumberDot(String field) {
        return field + ".number";
    }
}
