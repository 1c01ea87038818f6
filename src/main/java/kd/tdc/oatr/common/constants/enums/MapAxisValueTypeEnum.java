package kd.tdc.oatr.common.constants.enums;

/**
 * Kind of the values on an axis of a talent map.
 */
public enum MapAxisValueTypeEnum {
    SCORE("score"), PERCENT("percent"), GRADE("grade");

    private final String value;

    MapAxisValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
