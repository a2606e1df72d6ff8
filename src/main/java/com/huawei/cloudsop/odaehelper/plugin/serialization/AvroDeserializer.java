/*
 * Reads a stream of TLV packets and turns each one into structured records. init wraps the given
 * stream in a DataInputStream. Each poll then reads exactly one packet: the header deserializer
 * parses the protocol, version, data type and operation, and the body deserializer receives that
 * data type and operation. The body deserializer either stores a schema and returns an empty list,
 * or decodes data records against a schema it stored earlier. A schema packet therefore has to
 * arrive on the stream before the data packets that use it, and both deserializers keep state
 * across poll calls.
 */
package com.huawei.cloudsop.odaehelper.plugin.serialization;

import com.huawei.cloudsop.odaehelper.plugin.exception.DataDecoderException;
import com.huawei.cloudsop.odaehelper.plugin.schema.PairRecord;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AvroDeserializer} deserializes the avro byte stream to {@link StructuredRecord} API.
 */
public class AvroDeserializer implements ISocketDeserializer {

    /**
     * Fields are transient, so a deserialized instance has no stream and poll() fails until
     * init(InputStream, ...) is called again; readObject makes new header and body deserializers.
     */
    private static final long serialVersionUID = -8538103885385375556L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AvroDeserializer.class);
        
    private transient DataInputStream dataInputStream;
    
    private transient TLVHeaderDeserializer tlvHeaderDeserializer = new TLVHeaderDeserializer();

    private transient TLVBodyDeserializer tlvBodyDeserializer = new TLVBodyDeserializer();
    
    @Override
    public void init(InputStream inputStream, Map<String, SchemaField[]> schemaMap, Map<String, String> properties) {

        if(null == inputStream) {
            String errorMsg = "InputStream should not be null.";
            LOGGER.error(errorMsg);
            throw new DataDecoderException(errorMsg);
        }
        // The schemaMap and properties arguments are only logged. The schemas used for decoding
        // come from schema packets that poll reads.
        this.dataInputStream = new DataInputStream(inputStream);

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("init() called with inputStream:" + inputStream + ", schemaMap:" + schemaMap + ", properties:" + properties);
        }
    }

    @Override
    public List<PairRecord<String, StructuredRecord>> poll() throws DataDecoderException {

        // The stream is null until init has run, and it is null again after this object is
        // deserialized, because the field is transient.
        if(null == this.dataInputStream) {
            LOGGER.error("InputStream is not initialized.");
            throw new DataDecoderException("InputStream is not initialized, call init(InputStream, Map<String, SchemaField[]>, Map<String, String>) API to initialize the input stream.");
        }
        // This deserializes the header and populates the fields in it.
        this.tlvHeaderDeserializer.deserializeHeader(this.dataInputStream);
        // The header deserializer keeps the values of the packet it parsed last, so these getters
        // must be read after deserializeHeader and before its next call.
        String dataType = this.tlvHeaderDeserializer.getDataType();
        int operation = this.tlvHeaderDeserializer.getOperation();

        // Deserialize the body
        return this.tlvBodyDeserializer.deserializeBodyAndPrepareData(this.dataInputStream, dataType, operation);
    }

    @Override
    public void init(OutputStream outputStream) {

    }

    @Override
    public void close() {
    	// Closing the DataInputStream also closes the stream passed to init. An IOException here
    	// is only logged, so close does not throw it.
    	if (null != this.dataInputStream) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                LOGGER.error("Exception while closing input stream.{}", e.getMessage());
            }
        }
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	// Without these assignments poll would hit null even after init. The rebuilt body
    	// deserializer starts with no stored schemas, so a schema packet is needed again before
    	// data.
    	this.tlvHeaderDeserializer = new TLVHeaderDeserializer();
    	this.tlvBodyDeserializer = new TLVBodyDeserializer();
    }

}
