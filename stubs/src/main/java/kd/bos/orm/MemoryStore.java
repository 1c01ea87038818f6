/*
 * Stand-in for the host platform: the database, kept in memory. Rows per table, ids from one
 * counter (entry rows get ids too), deep copies in and out, references held as ids and resolved
 * on read. Forms that share a table read and write their table's rows.
 */
package kd.bos.orm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadata;

public final class MemoryStore {

    private static final MemoryStore INSTANCE = new MemoryStore();
    private static final long FIRST_ID = 100000L;

    /** A stored reference: the target form and the id. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String form;
        private final long id;

        private Ref(String form, long id) {
            this.form = form;
            this.id = id;
        }
    }

    /** A saved state of the tables, and how many kept writes had been made then. */
    public static final class Snapshot {
        private final Map<String, LinkedHashMap<Long, Map<String, Object>>> tables;
        private final int keptWrites;

        private Snapshot(Map<String, LinkedHashMap<Long, Map<String, Object>>> tables, int keptWrites) {
            this.tables = tables;
            this.keptWrites = keptWrites;
        }
    }

    private Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private long nextId = FIRST_ID;
    private int requiresNew;
    /** writes made inside TX.requiresNew: table, id, row (null for a delete) */
    private final List<Object[]> keptWrites = new ArrayList<>();

    private MemoryStore() {
    }

    public static MemoryStore get() {
        return INSTANCE;
    }

    /** Empties the store, for tests. */
    public synchronized void reset() {
        tables = new HashMap<>();
        nextId = FIRST_ID;
        requiresNew = 0;
        keptWrites.clear();
    }

    public synchronized long newId() {
        return nextId++;
    }

    private LinkedHashMap<Long, Map<String, Object>> table(String form) {
        return tables.computeIfAbsent(EntityMetadata.tableOf(form), k -> new LinkedHashMap<>());
    }

    // ---- writing

    public synchronized void save(DynamicObject entity) {
        Map<String, Object> row = toRow(entity);
        long id = (Long) row.get("id");
        String table = EntityMetadata.tableOf(entity.getDataEntityType().getRootForm());
        table(table).put(id, row);
        keep(table, id, row);
    }

    public synchronized void delete(String form, long id) {
        String table = EntityMetadata.tableOf(form);
        table(table).remove(id);
        keep(table, id, null);
    }

    private void keep(String table, long id, Map<String, Object> row) {
        if (requiresNew > 0) {
            keptWrites.add(new Object[]{table, id, row == null ? null : copyRow(row)});
        }
    }

    private Map<String, Object> toRow(DynamicObject entity) {
        long id = entity.getLong("id");
        if (id == 0) {
            id = newId();
            entity.set("id", id);
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        entity.getDataEntityState().setFromDatabase(true);
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> property : entity.properties().entrySet()) {
            row.put(property.getKey(), toStored(property.getValue()));
        }
        row.put("id", id);
        return row;
    }

    private Object toStored(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject reference = (DynamicObject) value;
            long id = reference.getLong("id");
            return id == 0 ? null : new Ref(reference.getDataEntityType().getName(), id);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toRow(row));
            }
            return rows;
        }
        return copyValue(value);
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).copy();
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(item instanceof Map ? copyRow(castRow(item)) : copyValue(item));
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castRow(Object row) {
        return (Map<String, Object>) row;
    }

    private static Map<String, Object> copyRow(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>();
        row.forEach((key, value) -> copy.put(key, copyValue(value)));
        return copy;
    }

    // ---- reading

    /** Every row of the form's table, as entities of that form. */
    public synchronized List<DynamicObject> loadAll(String form) {
        List<DynamicObject> entities = new ArrayList<>();
        for (Map<String, Object> row : table(form).values()) {
            entities.add(toEntity(new DynamicObjectType(form), row));
        }
        return entities;
    }

    public synchronized DynamicObject load(String form, long id) {
        Map<String, Object> row = table(form).get(id);
        return row == null ? null : toEntity(new DynamicObjectType(form), row);
    }

    /** Fills a reference with the values of its row; a row that is gone leaves it with its id. */
    public synchronized void fill(DynamicObject reference) {
        Map<String, Object> row = table(reference.getDataEntityType().getName()).get(reference.getLong("id"));
        if (row != null) {
            readInto(reference, row);
        }
    }

    private DynamicObject toEntity(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject entity = new DynamicObject(type);
        readInto(entity, row);
        return entity;
    }

    private void readInto(DynamicObject entity, Map<String, Object> row) {
        Map<String, Object> values = entity.properties();
        for (Map.Entry<String, Object> stored : row.entrySet()) {
            Object value = stored.getValue();
            if (value instanceof Ref) {
                value = DynamicObject.reference(((Ref) value).form, ((Ref) value).id);
            } else if (value instanceof List) {
                DynamicObjectType rowType = entity.getDataEntityType().entryType(stored.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                for (Object item : (List<?>) value) {
                    rows.add(toEntity(rowType, castRow(item)));
                }
                value = rows;
            } else {
                value = copyValue(value);
            }
            values.put(stored.getKey(), value);
        }
        entity.getDataEntityState().setFromDatabase(true);
    }

    // ---- transactions

    public synchronized Snapshot snapshot() {
        return new Snapshot(copyTables(tables), keptWrites.size());
    }

    /** Puts back the snapshot's state, then the writes made inside TX.requiresNew since it. */
    public synchronized void restore(Snapshot snapshot) {
        tables = copyTables(snapshot.tables);
        for (Object[] write : keptWrites.subList(snapshot.keptWrites, keptWrites.size())) {
            LinkedHashMap<Long, Map<String, Object>> table = tables.computeIfAbsent((String) write[0], k -> new LinkedHashMap<>());
            if (write[2] == null) {
                table.remove((Long) write[1]);
            } else {
                table.put((Long) write[1], copyRow(castRow(write[2])));
            }
        }
    }

    private static Map<String, LinkedHashMap<Long, Map<String, Object>>> copyTables(
            Map<String, LinkedHashMap<Long, Map<String, Object>>> source) {
        Map<String, LinkedHashMap<Long, Map<String, Object>>> copy = new HashMap<>();
        source.forEach((name, rows) -> {
            LinkedHashMap<Long, Map<String, Object>> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, copyRow(row)));
            copy.put(name, table);
        });
        return copy;
    }

    public synchronized void beginRequiresNew() {
        requiresNew++;
    }

    public synchronized void endRequiresNew() {
        requiresNew--;
    }
}
