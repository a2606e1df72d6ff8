package com.huawei.cloudsop.odaehelper.plugin.schema;

/**
 * The type of a {@link SchemaField}, naming the Java type its value is held as.
 */
public enum SchemaFieldType {
    /**
     * BYTES has no case in StructuredRecord.convert, so its values pass through unchanged.
     */
    STRING, LONG, DOUBLE, INTEGER, BYTES
}
