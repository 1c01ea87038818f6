package kd.tdc.oatr.common.constants.enums;

/**
 * Review status of a review object; UN_IN: not in a review group.
 */
public enum ObjectStatusEnum {
    WAIT_START("A"), GOING_UNCHECK("B"), GOING_CHECK("C"), END("D"), STOP_REVIEW("E"), ACTIVITY_STOP("F"), UN_IN("G");

    private final String code;

    ObjectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
