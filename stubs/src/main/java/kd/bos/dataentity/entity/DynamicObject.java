/*
 * Stand-in for the host platform: an entity's data, a map of property values with a type and a
 * state. References to other entities are DynamicObjects themselves; a reference read from the
 * store is filled from it on first use, so it keeps its id when its row is gone.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.MemoryStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** a reference whose values are not read from the store yet */
    private boolean unloaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference to a stored row, filled from the store on first use. */
    public static DynamicObject reference(String form, long id) {
        DynamicObject reference = new DynamicObject(new DynamicObjectType(form));
        reference.values.put("id", id);
        reference.unloaded = true;
        return reference;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The raw values, for the stand-in's own store and helpers. */
    public Map<String, Object> properties() {
        load();
        return values;
    }

    private void load() {
        if (unloaded) {
            unloaded = false;
            MemoryStore.get().fill(this);
        }
    }

    public Object get(String key) {
        if (!"id".equals(key)) {
            load();
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            String reference = key.substring(0, key.length() - 3);
            Object value = values.get(reference);
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).getLong("id");
            }
            if (type.getReferenceTarget(reference) != null) {
                return 0L;
            }
        }
        return null;
    }

    public void set(String key, Object value) {
        load();
        if (key.endsWith("_id") && !values.containsKey(key)) {
            String reference = key.substring(0, key.length() - 3);
            if (type.getReferenceTarget(reference) != null) {
                set(reference, value);
                return;
            }
        }
        String target = type.getReferenceTarget(key);
        if (target != null && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            value = id == 0 ? null : reference(target, id);
        } else if ("id".equals(key) && value != null) {
            value = toLong(value);
        }
        values.put(key, value);
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        load();
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(type.entryType(key));
        values.put(key, collection);
        return collection;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + values.get("id");
    }
}
