package com.huawei.cloudsop.odaehelper.plugin.schema;

/**
 * {@link PairRecord} pairs a key with a value, such as a dataType with its record.
 */
public class PairRecord<K, V> {

    private final K key;

    private final V value;

    /**
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public PairRecord(K key, V value) {
        // Both parts are stored as given, with no null check and no copy, so a mutable key or
        // value stays shared with the caller.
        this.key = key;
        this.value = value;
    }

    /**
     * @return the key
     */
    public K getKey() {
        return key;
    }

    /**
     * @return the value
     */
    public V getValue() {
        return value;
    }
}
