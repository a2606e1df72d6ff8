package com.huawei.cloudsop.odaehelper.plugin.schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link StructuredRecord} holds the values of a record, one per {@link SchemaField}, in field order.
 */
public final class StructuredRecord {

    private final Map<String, Object> values;

    private StructuredRecord(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Takes, for each field in order, the value stored under its name, as the Java type that the
     * field's {@link SchemaFieldType} names: INTEGER an Integer, LONG a Long, DOUBLE a Double and
     * STRING a String. A null type, BYTES and a null value are kept as given.
     */
    public static StructuredRecord create(SchemaField[] fields, Map<String, Object> values) {
        // A linked map keeps the fields' order for get and toString. Twice the field count as
        // capacity stays under the default 0.75 load factor, so filling it never rehashes.
        Map<String, Object> typedValues = new LinkedHashMap<>(fields.length * 2);
        for (SchemaField field : fields) {
            // A field with no entry in values is still stored, as null, so toString shows
            // name=null. Keys of values that match no field are dropped.
            typedValues.put(field.getName(), convert(field.getType(), values.get(field.getName())));
        }
        return new StructuredRecord(typedValues);
    }

    private static Object convert(SchemaFieldType type, Object value) {
        if (null == type || null == value) {
            return value;
        }
        switch (type) {
        case INTEGER:
            // This narrows the value: a Long beyond int range wraps and a Double is truncated. A
            // value that is not a Number throws ClassCastException.
            return ((Number) value).intValue();
        case LONG:
            return ((Number) value).longValue();
        case DOUBLE:
            return ((Number) value).doubleValue();
        case STRING:
            return value.toString();
        default:
            return value;
        }
    }

    /**
     * @return the value of the field, or null when the record has no such field
     */
    public Object get(String fieldName) {
        return values.get(fieldName);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
