package kd.tdc.oatr.common.bo.talentmap;

/**
 * The kind of the values of an axis: a MapAxisValueTypeEnum value.
 */
public class MapValueTypeInfo {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
