/*
 * Stand-in for the host platform: copies the values of one DynamicObject into another; entry rows
 * are copied, references are shared.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> property : source.properties().entrySet()) {
            if ("id".equals(property.getKey())) {
                continue;
            }
            if (property.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) property.getValue()) {
                    DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
                    copy(row, copy);
                    rows.add(copy);
                }
            } else {
                target.properties().put(property.getKey(), property.getValue());
            }
        }
    }
}
