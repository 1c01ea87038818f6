/*
 * Stand-in for the host platform: the entity metadata. It reads every classpath resource named
 * entity-metadata.properties (the host's own file lies under host/): references, entries, forms
 * that share another form's table, and the operations with their plug-ins.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class EntityMetadata {

    private static final Map<String, String> REFERENCES = new HashMap<>();
    private static final Map<String, String> TABLES = new HashMap<>();
    private static final Map<String, String> OPERATIONS = new HashMap<>();
    private static final Set<String> ENTRIES = new HashSet<>();

    static {
        load("entity-metadata.properties");
        load("host/entity-metadata.properties");
    }

    private EntityMetadata() {
    }

    private static void load(String resource) {
        try {
            Enumeration<URL> urls = EntityMetadata.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                for (String key : properties.stringPropertyNames()) {
                    String value = properties.getProperty(key).trim();
                    if (key.contains(".op.")) {
                        OPERATIONS.put(key, value);
                    } else if (value.startsWith("@")) {
                        TABLES.put(key, value.substring(1));
                    } else {
                        REFERENCES.put(key, value);
                        // every segment between the form and the field is an entry
                        String path = key.substring(0, key.lastIndexOf('.'));
                        while (path.indexOf('.') > 0) {
                            ENTRIES.add(path);
                            path = path.substring(0, path.lastIndexOf('.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** The form whose table holds the rows of this form. */
    public static String tableOf(String form) {
        String table = TABLES.get(form);
        return table == null ? form : tableOf(table);
    }

    private static String normalize(String metaPath) {
        int dot = metaPath.indexOf('.');
        return dot < 0 ? tableOf(metaPath) : tableOf(metaPath.substring(0, dot)) + metaPath.substring(dot);
    }

    /** The target form of a reference field, or null when the field is no reference. */
    public static String referenceTarget(String metaPath, String field) {
        return REFERENCES.get(normalize(metaPath) + "." + field);
    }

    public static boolean isEntry(String metaPath, String field) {
        return ENTRIES.contains(normalize(metaPath) + "." + field);
    }

    /** "type,class,class..." of an operation, or null when the form has no such operation. */
    public static String operation(String form, String opKey) {
        return OPERATIONS.get(form + ".op." + opKey);
    }
}
