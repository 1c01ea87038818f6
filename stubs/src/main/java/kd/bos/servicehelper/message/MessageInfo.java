/*
 * Stand-in for the host platform: a message of the message center.
 */
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private String entityNumber;
    private long bizDataId;
    private List<Long> userIds = new ArrayList<>();
    private boolean recalled;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public boolean isRecalled() {
        return recalled;
    }

    void setRecalled(boolean recalled) {
        this.recalled = recalled;
    }
}
