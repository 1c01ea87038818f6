package kd.tdc.oatr.common.bo.talentmap;

/**
 * The values that divide an axis into segments; a grade value is a comma-separated list of grades.
 */
public class MapDivideScaleInfo {

    private String[] values;

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
