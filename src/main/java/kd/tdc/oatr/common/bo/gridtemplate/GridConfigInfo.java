package kd.tdc.oatr.common.bo.gridtemplate;

import java.util.List;

/**
 * The blocks of a grid, stored as JSON in gridconfig_tag (and as the gridData of a talent
 * map).
 */
public class GridConfigInfo {

    private List<GridBlockInfo> gridBlocks;

    public List<GridBlockInfo> getGridBlocks() {
        return gridBlocks;
    }

    public void setGridBlocks(List<GridBlockInfo> gridBlocks) {
        this.gridBlocks = gridBlocks;
    }
}
