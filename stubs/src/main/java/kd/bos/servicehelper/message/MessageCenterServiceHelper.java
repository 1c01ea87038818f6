/*
 * Stand-in for the host platform: the message center. Sent messages are kept in memory, by id,
 * and can be read back and recalled.
 */
package kd.bos.servicehelper.message;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MessageCenterServiceHelper {

    private static final Map<Long, MessageInfo> SENT = new LinkedHashMap<>();
    private static long nextId = 1L;

    private MessageCenterServiceHelper() {
    }

    public static synchronized Long sendMessage(MessageInfo message) {
        long id = nextId++;
        SENT.put(id, message);
        return id;
    }

    public static synchronized boolean recallMessage(Long messageId) {
        MessageInfo message = SENT.get(messageId);
        if (message == null || message.isRecalled()) {
            return false;
        }
        message.setRecalled(true);
        return true;
    }

    public static synchronized Map<Long, MessageInfo> getSentMessages() {
        return new LinkedHashMap<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
