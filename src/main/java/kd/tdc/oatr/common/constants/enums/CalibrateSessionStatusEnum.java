/*
 * Maps each calibration session status to the one-letter code stored in calibratestatus, A waiting
 * through C ended.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * Status of a calibration session.
 */
public enum CalibrateSessionStatusEnum {
    WAIT_START("A"), GOING("B"), END("C");

    private final String code;

    CalibrateSessionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
