/*
 * Stand-in for the host platform: the type of a DynamicObject. Its name is the form id (or, for an
 * entry row, the entry key); the metadata path locates its fields in the entity metadata.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.entity.EntityMetadata;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String metaPath;

    public DynamicObjectType(String name) {
        this(name, name);
    }

    public DynamicObjectType(String name, String metaPath) {
        this.name = name;
        this.metaPath = metaPath;
    }

    public String getName() {
        return name;
    }

    /** The root form of this type: the entity whose table holds it. */
    public String getRootForm() {
        int dot = metaPath.indexOf('.');
        return dot < 0 ? metaPath : metaPath.substring(0, dot);
    }

    public String getReferenceTarget(String field) {
        return EntityMetadata.referenceTarget(metaPath, field);
    }

    public boolean isEntry(String field) {
        return EntityMetadata.isEntry(metaPath, field);
    }

    /** The type of the rows of one of this type's entries. */
    public DynamicObjectType entryType(String entry) {
        return new DynamicObjectType(entry, metaPath + "." + entry);
    }
}
