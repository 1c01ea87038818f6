package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * A text of a grid block, as the page stores it: {"text": "..."}.
 */
public class GridTextInfo {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
