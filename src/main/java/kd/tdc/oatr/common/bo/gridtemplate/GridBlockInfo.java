/*
 * Holds one grid block as it is bound from and to JSON: a free-form custom number, plus name and
 * description texts that are each wrapped in a GridTextInfo.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * One block of a grid: its number, name and description.
 */
public class GridBlockInfo {

    private String customNumber;
    private GridTextInfo name;
    private GridTextInfo desc;

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public GridTextInfo getName() {
        return name;
    }

    public void setName(GridTextInfo name) {
        this.name = name;
    }

    public GridTextInfo getDesc() {
        return desc;
    }

    public void setDesc(GridTextInfo desc) {
        this.desc = desc;
    }
}
