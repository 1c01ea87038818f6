/*
 * Holds one distribution ratio as text, percent sign included, for JSON binding.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * One distribution ratio, such as "20%".
 */
public class MapBlockRatioInfo {

    private String ratio;

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }
}
