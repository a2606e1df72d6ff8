/*
 * Parses the header at the front of each packet and keeps its values for the caller.
 * deserializeHeader reads one protocol byte, one version byte, a two-byte big-endian header length
 * and then that many bytes. It decodes those bytes as an Avro record, using a schema built once
 * from the TLVHeader bean. The decoded dataType and operation, along with protocol and version,
 * are stored in fields that the getters return until the next call, so this object holds one
 * packet's state at a time.
 */
package com.huawei.cloudsop.odaehelper.plugin.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cloudsop.odaehelper.plugin.exception.DataDecoderException;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TLVHeaderDeserializer} deserializes the TLV header data.
 */
public class TLVHeaderDeserializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(TLVHeaderDeserializer.class);

    private static final int PROTOCOL_VERSION_LENGTH = 2;

    /**
     * Built lazily by getTLVHeaderSchema on first use and reused for every later header.
     */
    private volatile Schema tlvHeaderSchema;

    private String dataType;

    private int operation;

    private int protocol;

    private int version;

    public void deserializeHeader(DataInputStream dataInputStream) throws DataDecoderException {
        try {
            // Copy protocol and version.
            byte[] protocolAndVersion = new byte[PROTOCOL_VERSION_LENGTH];
            readBytesFromStream(dataInputStream, PROTOCOL_VERSION_LENGTH, protocolAndVersion);
            // Each byte is stored as a signed value, so 0x80 reads as -128.
            this.protocol = protocolAndVersion[0];
            this.version = protocolAndVersion[1];

            // Read header length
            byte[] headerLengthBytes = new byte[2];
            readBytesFromStream(dataInputStream, 2, headerLengthBytes);
            // Two bytes give 0 to 65535, so the length cannot be negative and only zero needs its
            // own check. For example, bytes 0x00 0x1A give a 26-byte header.
            int headerLength = ByteUtils.byte2int(headerLengthBytes);

            if (headerLength == 0) {
                String errMsg = "Header length is 0 in the TLV packet.";
                LOGGER.error(errMsg);
                throw new DataDecoderException(errMsg);
            }

            // Copy header data to byte array
            byte[] headerBytes = new byte[headerLength];
            // A short read throws from readBytesFromStream, so headerBytes is completely filled
            // before decoding.
            readBytesFromStream(dataInputStream, headerLength, headerBytes);

            // Get the pre-parsed TLV header.
            Schema headerSchema = getTLVHeaderSchema();

            // Get the datum reader
            DatumReader<GenericRecord> datumReader = new GenericDatumReader<>(headerSchema);

            // Get the generic record
            GenericRecord header = new GenericData.Record(headerSchema);

            // Get the reader to read the data in generic recrod
            datumReader.read(header, DecoderFactory.get().binaryDecoder(headerBytes, null));

            // Get data type
            Object dataTypeObj = header.get(TLVHeader.HEADER_DATATYPE);
            // The bytes are decoded in schema field order: dataType, operation, option. The header
            // must carry them in that order, and a missing or null dataType stops here.
            if (dataTypeObj == null) {
                String errMsg = "'dataType' property not present in the header.";
                LOGGER.error(errMsg);
                throw new DataDecoderException(errMsg);
            }
            // Avro may return the string as Utf8 rather than String, so toString is needed before
            // trimming surrounding whitespace.
            this.dataType = dataTypeObj.toString().trim();

            // Get operation
            Object operationObj = header.get(TLVHeader.HEADER_OPERATION);
            if (operationObj == null) {
                String errMsg = "'operation' property not present in the header.";
                LOGGER.error(errMsg);
                throw new DataDecoderException(errMsg);
            }
            // The Avro int comes back as an Integer and unboxes here. The body deserializer
            // compares it with TLVHeader.SCHEMA_OPERATION.
            this.operation = (int) operationObj;

            // The empty check runs after trim, so a dataType made only of spaces is also rejected.
            if (this.dataType.length() == 0) {
                String errMsg = "'dataType' is empty in the header.";
                LOGGER.error(errMsg);
                throw new DataDecoderException(errMsg);
            }
            
            if(LOGGER.isInfoEnabled()) {
                LOGGER.info("The data read from header is [protocol:" + this.protocol + ", version:" + this.version + ", dataType:" + this.dataType + ", operation:" + this.operation + "].");
            }

        } catch (IOException e) {
            // IOExceptions from Avro decoding, such as a header shorter than its schema requires,
            // end up here as a DataDecoderException.
            String errMsg = "IOException came while deserializing the header data. {}";
            LOGGER.error(errMsg, e.getMessage());
            throw new DataDecoderException(errMsg);
        }
    }

    /**
     * Unlike the body deserializer's version, a shortfall here throws DataDecoderException
     * directly instead of an IOException.
     */
    private void readBytesFromStream(DataInputStream dataInputStream, int length, byte[] outputBytes)
            throws IOException {
        int readBytes = ByteUtils.readBytes(dataInputStream, 0, length, outputBytes);
        if (readBytes < length) {
            throw new DataDecoderException("Less number of bytes read(" + readBytes
                    + ") compared to total number of bytes(" + length
                    + ") because the end of the stream has been reached.");
        }
    }

    private Schema getTLVHeaderSchema() {
        // Build the header schema once and reuse it.
        if (this.tlvHeaderSchema == null) {
            try {
                // generate schema as a string from the pojo. Create pojo object first.
                String tlvHeaderSchemaStr = new ObjectMapper().writeValueAsString(new TLVHeader());
                this.tlvHeaderSchema = new Schema.Parser().parse(tlvHeaderSchemaStr);
            } catch (JsonProcessingException e) {
                String errMsg = "Exception came while parsing TLV header schema.";
                LOGGER.error(errMsg, e);
                throw new DataDecoderException(errMsg);
            }
        }
        return this.tlvHeaderSchema;
    }

    /**
     * @return the dataType
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * @return the operation
     */
    public int getOperation() {
        return operation;
    }

    /**
     * @return the protocol
     */
    public int getProtocol() {
        return protocol;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }
}
