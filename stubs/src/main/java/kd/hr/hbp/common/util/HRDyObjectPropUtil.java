/*
 * Stand-in for the host platform: DynamicObject property helpers.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    public static long getId(DynamicObject dynamicObject) {
        return dynamicObject.getLong("id");
    }
}
