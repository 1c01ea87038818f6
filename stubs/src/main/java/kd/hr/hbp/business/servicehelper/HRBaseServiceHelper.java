/*
 * Stand-in for the host platform: reads and writes one entity in the in-memory store. Queries
 * return whole entities whatever fields are named; queryOriginalArray returns flat rows keyed by
 * the selected paths.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject entity : MemoryStore.get().loadAll(entityName)) {
            if (QFilter.matches(entity, filters)) {
                found.add(entity);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = query(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(Object pk) {
        return MemoryStore.get().load(entityName, Long.parseLong(String.valueOf(pk).trim()));
    }

    public boolean isExists(QFilter[] filters) {
        return query(null, filters).length > 0;
    }

    /**
     * Flat rows keyed by the selected paths, references as ids: one row per row of an entry named
     * in the fields that meets the conditions on that entry (one row with nulls when it is empty).
     */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        String[] paths = Arrays.stream(fields.split(",")).map(String::trim).toArray(String[]::new);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entity : query(fields, filters)) {
            String entry = null;
            for (String path : paths) {
                entry = entry == null ? QFilter.entryOf(entity, path) : entry;
            }
            if (entry == null) {
                rows.add(flatRow(entity, paths, null, null));
                continue;
            }
            DynamicObjectCollection entryRows = entity.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                rows.add(flatRow(entity, paths, entry, null));
            }
            List<QFilter> entryFilters = new ArrayList<>();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (entry.equals(filter.entryOf(entity))) {
                    entryFilters.add(filter.below(entry));
                }
            }
            for (DynamicObject entryRow : entryRows) {
                if (QFilter.matches(entryRow, entryFilters)) {
                    rows.add(flatRow(entity, paths, entry, entryRow));
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private DynamicObject flatRow(DynamicObject entity, String[] paths, String entry, DynamicObject entryRow) {
        DynamicObject row = generateEmptyDynamicObject();
        for (String path : paths) {
            Object value;
            if (entry != null && path.startsWith(entry + ".")) {
                value = entryRow == null ? null : QFilter.valueOf(entryRow, path.substring(entry.length() + 1));
            } else {
                value = QFilter.valueOf(entity, path);
            }
            row.properties().put(path, value);
        }
        return row;
    }

    public DynamicObject save(DynamicObject entity) {
        MemoryStore.get().save(entity);
        return entity;
    }

    public Object[] save(DynamicObject[] entities) {
        for (DynamicObject entity : entities) {
            save(entity);
        }
        return entities;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject entity : query(null, filters)) {
            MemoryStore.get().delete(entityName, entity.getLong("id"));
        }
    }
}
