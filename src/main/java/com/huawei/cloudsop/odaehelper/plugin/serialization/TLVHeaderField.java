package com.huawei.cloudsop.odaehelper.plugin.serialization;

/**
 * One field of the Avro schema of the TLV header; the getters give its keys name, type and doc.
 */
public class TLVHeaderField {

    private final String name;

    private final String type;

    private final String doc;

    /**
     * @param name
     *            the field name
     * @param type
     *            the Avro type of the field
     * @param doc
     *            the field documentation
     */
    public TLVHeaderField(String name, String type, String doc) {
        // All three fields are final and stored without checks, so an instance never changes after
        // construction.
        this.name = name;
        this.type = type;
        this.doc = doc;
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
    public String getType() {
        return type;
    }

    /**
     * @return the doc
     */
    public String getDoc() {
        return doc;
    }
}
