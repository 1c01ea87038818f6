/*
 * Stand-in for the host platform: one message of an operation's validators.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class ValidationMessage {

    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    public ValidationMessage(Object pkValue, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + " " + pkValue + ": " + message;
    }
}
