package kd.tdc.oatr.common.bo.talentmap;

/**
 * An axis of a talent map: the kind of its values and the values that divide it.
 */
public class MapAxisInfo {

    private MapValueTypeInfo valueType;
    private MapDivideScaleInfo divideScale;

    public MapValueTypeInfo getValueType() {
        return valueType;
    }

    public void setValueType(MapValueTypeInfo valueType) {
        this.valueType = valueType;
    }

    public MapDivideScaleInfo getDivideScale() {
        return divideScale;
    }

    public void setDivideScale(MapDivideScaleInfo divideScale) {
        this.divideScale = divideScale;
    }
}
