/*
 * Stand-in for the host platform: a text in several languages. toString gives the Chinese text,
 * else the first one.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_LOCALE = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString(String text) {
        values.put(DEFAULT_LOCALE, text);
    }

    private LocaleString(Map<String, String> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public static LocaleString fromMap(Map<String, String> values) {
        return new LocaleString(values);
    }

    public LocaleString copy() {
        return new LocaleString(values);
    }

    @Override
    public String toString() {
        String text = values.get(DEFAULT_LOCALE);
        return text != null || values.isEmpty() ? text : values.values().iterator().next();
    }
}
