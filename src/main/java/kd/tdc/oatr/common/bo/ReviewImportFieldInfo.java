package kd.tdc.oatr.common.bo;

import java.util.Map;

/**
 * One imported column: its keys, such as dimId and evaluationItemNum.
 */
public class ReviewImportFieldInfo {

    private Map<String, Object> keyMap;

    public Map<String, Object> getKeyMap() {
        return keyMap;
    }

    public void setKeyMap(Map<String, Object> keyMap) {
        this.keyMap = keyMap;
    }
}
