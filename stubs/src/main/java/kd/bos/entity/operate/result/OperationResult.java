/*
 * Stand-in for the host platform: what an operation reports: success, the ids of the entities
 * that went through, the validation messages, and the failure text.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ValidationMessage> messages = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<ValidationMessage> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : " (" + message + ")") + " ids=" + successPkIds
                + " messages=" + messages;
    }
}
