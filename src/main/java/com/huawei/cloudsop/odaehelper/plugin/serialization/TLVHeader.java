package com.huawei.cloudsop.odaehelper.plugin.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the AVRO Schema format of the TLV header.
 */
public class TLVHeader {

    /**
     * This class is serialized by Jackson to JSON and then parsed as an Avro record schema. Getter
     * names become the JSON keys, so renaming them changes the schema.
     */
    public static final String HEADER_DATATYPE = "dataType";

    public static final String HEADER_OPERATION = "operation";

    public static final String HEADER_OPTION = "option";

    public static final String RECORD_NAMESPACE = "nce.collect.header";

    public static final String RECORD_TYPE = "record";

    public static final String RECORD_NAME = "AVROheader";

    /**
     * Value of the header operation field for a schema packet; DATA_OPERATION marks a record
     * packet.
     */
    public static final int SCHEMA_OPERATION = 1;

    public static final int DATA_OPERATION = 2;

    /**
     * The namespace for the avro header schema.
     */
    private String namespace = RECORD_NAMESPACE;

    /**
     * The schema type.
     */
    private String type = RECORD_TYPE;

    /**
     * The schema name.
     */
    private String name = RECORD_NAME;

    /**
     * The fields in the header.
     */
    private List<TLVHeaderField> fields = new ArrayList<>(3);

    /**
     * Field order defines the Avro binary layout of the header (dataType, operation, option), so
     * reordering breaks decoding of incoming headers.
     */
    public TLVHeader() {
        this.fields.add(new TLVHeaderField(HEADER_DATATYPE, "string", HEADER_DATATYPE));
        this.fields.add(new TLVHeaderField(HEADER_OPERATION, "int", HEADER_OPERATION));
        this.fields.add(new TLVHeaderField(HEADER_OPTION, "string", HEADER_OPTION));
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the fields
     */
    public List<TLVHeaderField> getFields() {
        return fields;
    }

    /**
     * @param namespace
     *            the namespace to set
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param fields
     *            the fields to set
     */
    public void setFields(List<TLVHeaderField> fields) {
        this.fields = fields;
    }
}
