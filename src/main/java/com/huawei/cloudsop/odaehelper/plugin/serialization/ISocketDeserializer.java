package com.huawei.cloudsop.odaehelper.plugin.serialization;

import com.huawei.cloudsop.odaehelper.plugin.exception.DataDecoderException;
import com.huawei.cloudsop.odaehelper.plugin.schema.PairRecord;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * {@link ISocketDeserializer} is how a host turns the byte stream of a socket into records:
 * init(InputStream, ...), then poll() once per packet, then close().
 */
public interface ISocketDeserializer extends Serializable {

    /**
     * Prepares the deserializer to read from the given stream.
     */
    void init(InputStream inputStream, Map<String, SchemaField[]> schemaMap, Map<String, String> properties);

    /**
     * Reads the next packet and returns its records, each paired with its dataType.
     */
    List<PairRecord<String, StructuredRecord>> poll() throws DataDecoderException;

    /**
     * Prepares the deserializer to write to the given stream.
     */
    void init(OutputStream outputStream);

    /**
     * Releases the stream given to init.
     */
    void close();
}
