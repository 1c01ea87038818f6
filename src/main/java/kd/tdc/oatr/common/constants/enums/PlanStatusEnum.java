/*
 * Maps each plan status to its stored one-letter code: A waiting, B going, C ended, D stopped.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * Status of a review plan.
 */
public enum PlanStatusEnum {
    WAIT_START("A"), GOING("B"), END("C"), STOP("D");

    private final String code;

    PlanStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
