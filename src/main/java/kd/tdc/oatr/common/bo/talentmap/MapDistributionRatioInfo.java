package kd.tdc.oatr.common.bo.talentmap;

/**
 * The distribution ratios of a talent map.
 */
public class MapDistributionRatioInfo {

    private MapBlockRatioInfo[] values;

    public MapBlockRatioInfo[] getValues() {
        return values;
    }

    public void setValues(MapBlockRatioInfo[] values) {
        this.values = values;
    }
}
