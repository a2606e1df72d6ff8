package com.huawei.cloudsop.odaehelper.plugin.schema;

import java.io.Serializable;
import java.util.Map;

/**
 * {@link SchemaField} is one named and typed field of a {@link StructuredRecord}.
 */
public class SchemaField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final SchemaFieldType type;

    private final Map<String, String> properties;

    /**
     * @param name
     *            the field name
     * @param type
     *            the field type, or null for a type that is not mapped
     * @param properties
     *            extra properties of the field
     */
    public SchemaField(String name, SchemaFieldType type, Map<String, String> properties) {
        this.name = name;
        // A null type makes StructuredRecord.create pass the field's value through unconverted.
        this.type = type;
        // The map reference is stored as given; since SchemaField is Serializable, Java
        // serialization of a field succeeds only if this map is serializable too.
        this.properties = properties;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the type
     */
    public SchemaFieldType getType() {
        return type;
    }
}
