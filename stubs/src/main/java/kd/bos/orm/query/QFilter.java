/*
 * Stand-in for the host platform: a query condition, "property cp value", evaluated in memory on
 * whole entities. A reference compares by its id (a null reference has id 0), numbers and numeric
 * texts compare as numbers, and the conditions on one entry's fields must hold on the same row.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The same condition on the rest of the path, below its first segment. */
    public QFilter below(String head) {
        return new QFilter(property.substring(head.length() + 1), cp, value);
    }

    /** The first segment of the condition's path when it is an entry of the entity, else null. */
    public String entryOf(DynamicObject entity) {
        return entryOf(entity, property);
    }

    /** The first segment of a path when it is an entry of the entity, else null. */
    public static String entryOf(DynamicObject entity, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        return entity.get(head) instanceof DynamicObjectCollection || entity.getDataEntityType().isEntry(head) ? head : null;
    }

    /** Whether all the conditions hold on the entity. */
    public static boolean matches(DynamicObject entity, Collection<QFilter> filters) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            String entry = filter.entryOf(entity);
            if (entry != null) {
                byEntry.computeIfAbsent(entry, k -> new ArrayList<>()).add(filter.below(entry));
            } else if (!filter.test(valueOf(entity, filter.property))) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : byEntry.entrySet()) {
            boolean any = false;
            for (DynamicObject row : entity.getDynamicObjectCollection(entry.getKey())) {
                if (matches(row, entry.getValue())) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject entity, QFilter[] filters) {
        return matches(entity, filters == null ? Collections.<QFilter>emptyList() : Arrays.asList(filters));
    }

    /** The value of a path as a query sees it: references as ids, a null reference as 0. */
    public static Object valueOf(DynamicObject entity, String path) {
        Object value = entity.get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null) {
            int dot = path.lastIndexOf('.');
            if (dot > 0 && "id".equals(path.substring(dot + 1))) {
                return 0L;
            }
            Object owner = dot > 0 ? entity.get(path.substring(0, dot)) : entity;
            if (owner instanceof DynamicObject
                    && ((DynamicObject) owner).getDataEntityType().getReferenceTarget(path.substring(dot + 1)) != null) {
                return 0L;
            }
        }
        return value;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            // Comparisons other than the eight above, such as like or is null, throw here, while
            // the platform's QFilter accepts them.
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> candidates;
        if (value instanceof Collection) {
            candidates = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            candidates = Arrays.asList((Object[]) value);
        } else {
            candidates = Collections.singletonList(value);
        }
        for (Object candidate : candidates) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof DynamicObject) {
            return BigDecimal.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if (left != null && right != null) {
            return left.compareTo(right) == 0;
        }
        return actual.toString().equals(expected.toString());
    }

    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? -1 : 1;
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        if (left != null && right != null) {
            return left.compareTo(right);
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        return actual.toString().compareTo(expected.toString());
    }
}
