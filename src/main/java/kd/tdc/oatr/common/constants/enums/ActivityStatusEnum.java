/*
 * Maps each activity status to the one-letter code stored in activitystatus, A through D.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * Status of a review activity.
 */
public enum ActivityStatusEnum {
    WAIT_START("A"), GOING("B"), END("C"), STOP("D");

    private final String code;

    ActivityStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
