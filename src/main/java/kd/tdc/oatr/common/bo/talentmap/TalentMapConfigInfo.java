package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;

/**
 * A talent map, stored as JSON in talentmapconfig_tag: its two axes, the distribution ratios
 * and the grid blocks, listed row by row from the bottom-left.
 */
public class TalentMapConfigInfo {

    private MapAxisInfo xAxisInfo;
    private MapAxisInfo yAxisInfo;
    private MapDistributionRatioInfo distributionRatio;
    private GridConfigInfo gridData;

    public MapAxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    public void setxAxisInfo(MapAxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    public MapAxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    public void setyAxisInfo(MapAxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public MapDistributionRatioInfo getDistributionRatio() {
        return distributionRatio;
    }

    public void setDistributionRatio(MapDistributionRatioInfo distributionRatio) {
        this.distributionRatio = distributionRatio;
    }

    public GridConfigInfo getGridData() {
        return gridData;
    }

    public void setGridData(GridConfigInfo gridData) {
        this.gridData = gridData;
    }
}
