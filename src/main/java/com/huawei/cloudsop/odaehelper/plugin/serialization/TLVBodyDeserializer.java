/*
 * Decodes the packet body that follows a header: a four-byte big-endian length, then that many
 * bytes. A schema body is Avro schema JSON text; it is parsed and stored per data type in two
 * maps, as the Avro Schema and as a SchemaField array derived from it. A data body is a run of
 * Avro binary records, decoded with the schema stored earlier for its data type. Each record
 * becomes a PairRecord of data type and StructuredRecord. Records with a period below 60 are
 * reshaped into a fixed five-field layout under a derived data type.
 */
package com.huawei.cloudsop.odaehelper.plugin.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.cloudsop.odaehelper.plugin.exception.DataDecoderException;
import com.huawei.cloudsop.odaehelper.plugin.schema.PairRecord;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaField;
import com.huawei.cloudsop.odaehelper.plugin.schema.SchemaFieldType;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TLVBodyDeserializer} makes calls to the deserialization the data using Avro lib and prepares the data
 * to be send back to the caller.
 */
public class TLVBodyDeserializer {

    private static final String INDICATORS = "indicators";

    private static final String TIME_ID = "time_id";

    private static final String PERIOD = "period";

    private static final String RES_INS_ID = "res_ins_id";

    private static final String RES_TYPE_ID = "res_type_id";

    private static final String AVRO_BYTES = "bytes";

    private static final String AVRO_INT = "int";

    private static final String AVRO_DOUBLE = "double";

    private static final String AVRO_LONG = "long";

    private static final String AVRO_STRING = "string";

    private static final Logger LOGGER = LoggerFactory.getLogger(TLVBodyDeserializer.class);

    private static final String UTF_8_CHARSET = "UTF-8";

    /**
     * Avro schemas keyed by data type. Only schema packets fill it, and prepareBodyData reads it.
     * A later schema for the same data type replaces the earlier one.
     */
    private final Map<String, Schema> collectorSchemas = new HashMap<>(100);

    /**
     * SchemaField arrays keyed by data type. It holds arrays derived from received schemas, plus
     * the fixed five-field arrays that getSchemaFieldsForRTPData caches under names ending in
     * _SEC.
     */
    private final Map<String, SchemaField[]> schemaFieldsMap = new HashMap<>(100);

    public List<PairRecord<String, StructuredRecord>> deserializeBodyAndPrepareData(DataInputStream dataInputStream,
            String dataType, int operation) {

        try {
            // First read the length of the body.
            byte[] bodyLengthBytes = new byte[4];
            // Fewer than four bytes means the stream ended. readBytesFromStream then throws an
            // IOException, which the catch below turns into a DataDecoderException.
            readBytesFromStream(dataInputStream, 4, bodyLengthBytes);
            int bodyLength = ByteUtils.byte2int(bodyLengthBytes);

            if (0 == bodyLength) {
                String errorMsg = "Body length is 0 as per the TLV Packet.";
                LOGGER.error(errorMsg);
                throw new DataDecoderException(errorMsg);
            }

            // The four bytes are read as a signed int, so a prefix with its top bit set comes out
            // negative and is rejected here. Anything above ByteUtils.MAX_LEN is rejected too,
            // which bounds the allocation below.
            if (bodyLength < 0 || bodyLength > ByteUtils.MAX_LEN) {
                String errorMsg = "Body length " + bodyLength + " as per the TLV Packet is out of range.";
                LOGGER.error(errorMsg);
                throw new DataDecoderException(errorMsg);
            }

            // Read the body data. Copy data from stream to a byte array.
            byte[] bodyBytes = new byte[bodyLength];
            // This read need not be complete. If the stream ends early, readBytes is smaller than
            // bodyLength and the unfilled tail of bodyBytes stays zero.
            int readBytes = ByteUtils.readBytes(dataInputStream, 0, bodyLength, bodyBytes);
            LOGGER.info("Body length:{} and bytes read from stream:{}", bodyLength, readBytes);

            if (TLVHeader.SCHEMA_OPERATION == operation) {
                // This is a schema. Get the schema
                String tlvBodySchemaStr = new String(bodyBytes, UTF_8_CHARSET).trim();

                // trim removes every character up to U+0020, including the NUL characters left by
                // a short read. A schema followed only by that padding still parses, and a body of
                // nothing but padding ends up empty here.
                if (tlvBodySchemaStr.length() == 0) {
                    String errorMsg = "Body schema is empty as per the TLV Packet.";
                    LOGGER.error(errorMsg);
                    throw new DataDecoderException(errorMsg);
                }
                LOGGER.info("For datatype '{}' body schema received:{}", dataType, tlvBodySchemaStr);

                // We have received the schema. Parse the schema store it for future use.
                Schema schema = new Schema.Parser().parse(tlvBodySchemaStr);
                // The schema is stored only after Schema.Parser accepts the text. Invalid JSON
                // raises Avro's runtime SchemaParseException, which is not an IOException and is
                // not converted by the catch below.
                this.collectorSchemas.put(dataType, schema);
                // This schema for fast access in the switch case.
                this.schemaFieldsMap.put(dataType, getSchemaFields(schema));
                LOGGER.info("Got schema with dataType:'{}' and schema:'{}'. Returning empty PairRecord list",
                        dataType, schema);
                // Send an empty PairRecord array so that handling can be taken care of at the
                // caller level.
                return new ArrayList<>(0);
            }
            // readBytes, not bodyLength, is passed so that only the bytes actually received are
            // decoded.
            return prepareBodyData(bodyBytes, dataType, readBytes);

        } catch (IOException e) {
            String errMsg = "IOException came while desirializing body data.";
            LOGGER.error(errMsg, e.getMessage());
            throw new DataDecoderException(errMsg);
        }
    }

    private List<PairRecord<String, StructuredRecord>> prepareBodyData(byte[] bodyBytes, String dataType,
            int bytesReadFromStream) throws IOException {
        // A data packet whose data type has not had a schema packet yet fails here.
        Schema tlvBodySchema = collectorSchemas.get(dataType);
        if (null == tlvBodySchema) {
            String errorMsg = "Schema not found for the dataType '" + dataType + "'.";
            LOGGER.error(errorMsg);
            throw new DataDecoderException(errorMsg);
        }
        // On a short read the array is cut to the bytes received. For example, 100 announced and
        // 60 read gives a 60-byte array, so the decoder stops at the real data instead of decoding
        // trailing zeros.
        byte[] localBodyBytes = bodyBytes;
        // We can treat this condition as a partial case.
        if (bytesReadFromStream < localBodyBytes.length) {
            LOGGER.warn(
                    "Body length mentioned in the TLV packet is {} but read only {}  bytes from stream so handling partial data read.",
                    localBodyBytes.length, bytesReadFromStream);
            byte[] newBodyBytes = new byte[bytesReadFromStream];
            System.arraycopy(localBodyBytes, 0, newBodyBytes, 0, bytesReadFromStream);
            localBodyBytes = newBodyBytes;
        }
        LOGGER.info("Preparing PairRecord list for DataType:'{}' having Schema:'{}'.", dataType, tlvBodySchema);
        return buildRecords(dataType, tlvBodySchema, localBodyBytes);
    }

    private List<PairRecord<String, StructuredRecord>> buildRecords(String dataType, Schema tlvBodySchema,
            byte[] localBodyBytes) {
        List<PairRecord<String, StructuredRecord>> records = new ArrayList<>(16);
        String rtpDataType = null;
        SchemaField[] schemaFields = this.schemaFieldsMap.get(dataType);
        // One reader, decoder and record serve the whole body. The decoder walks the byte array
        // record after record until isEnd, and each read reuses the same record object.
        DatumReader<GenericRecord> datumReader = new GenericDatumReader<>(tlvBodySchema);
        BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(localBodyBytes, null);
        GenericRecord data = new GenericData.Record(tlvBodySchema);
        int count = 1;
        try {
            while (!decoder.isEnd()) {
                // Because data is reused, each record is copied out before the next read
                // overwrites it. It is turned into JSON text and parsed into a fresh map.
                data = datumReader.read(data, decoder);
                JSONObject jsonData = JSON.parseObject(data.toString());
                Map<String, Object> dataMap = jsonData.getInnerMap();

                // Check for RTP data
                int period = (int) dataMap.get(PERIOD);
                // The period decides the layout. Below 60 the record is reshaped; otherwise its
                // map is passed on as it is, with the schema fields of the packet's data type.
                if (period < 60) {
                    // It is RTP Data. Put it into the RTP data holders
                    Map<String, Object> finalDataMap = new HashMap<>(5);
                    // Put the type id from '_' to end
                    int lastIndexOfUnderScore = dataType.lastIndexOf('_');
                    // For dataType "CPU_123", the text after the last underscore, 123, becomes
                    // res_type_id as a long. A non-numeric suffix throws NumberFormatException,
                    // which the catch below turns into an early end with the records built so far.
                    finalDataMap.put(RES_TYPE_ID, Long.parseLong(dataType.substring(lastIndexOfUnderScore + 1)));
                    // Put the Resource Instance ID
                    finalDataMap.put(RES_INS_ID, dataMap.remove(RES_INS_ID));
                    // Put the Period
                    finalDataMap.put(PERIOD, dataMap.remove(PERIOD));
                    // Put the timeid
                    finalDataMap.put(TIME_ID, dataMap.remove(TIME_ID));
                    // Convert all the left fields into JSON data
                    finalDataMap.put(INDICATORS, JSON.toJSONString(dataMap));
                    // Construct the RTP Data type
                    rtpDataType = dataType.substring(0, lastIndexOfUnderScore) + "_SEC";
                    // Get the schemaFields for this datatype
                    SchemaField[] rtpSchemaFields = getSchemaFieldsForRTPData(rtpDataType);
                    // res_ins_id, period and time_id have been removed from dataMap by now, so the
                    // indicators JSON string holds only the other fields. The record is keyed by
                    // the prefix before the last underscore plus _SEC, e.g. CPU_SEC for CPU_123.
                    StructuredRecord record = StructuredRecord.create(rtpSchemaFields, finalDataMap);
                    PairRecord<String, StructuredRecord> pRecord = new PairRecord<>(rtpDataType, record);
                    records.add(pRecord);
                } else {
                    // schemaFields comes from the schema packet for this data type, so its order
                    // and types follow the Avro fields.
                    StructuredRecord record = StructuredRecord.create(schemaFields, dataMap);
                    PairRecord<String, StructuredRecord> pRecord = new PairRecord<>(dataType, record);
                    records.add(pRecord);
                }
                LOGGER.debug("Record ({}) : {}", count++, data);
            }
        } catch (NumberFormatException | IOException e) {
            // Decoding errors and a non-numeric type suffix end the loop without an exception. The
            // records decoded before the failure are still returned.
            LOGGER.error("EOFException while deserializing the body data.", e.getMessage());
        }

        // If any record took the reshaped path, the log names the last derived data type, even
        // when other records kept the original one.
        LOGGER.info("Returning PairRecord list for {} datatype of size {}",
                (null != rtpDataType ? rtpDataType : dataType), records.size());
        return records;
    }

    /**
     * Built once per derived data type, then served from schemaFieldsMap. The order res_type_id,
     * res_ins_id, period, time_id, indicators matches the keys put into finalDataMap.
     */
    private SchemaField[] getSchemaFieldsForRTPData(String dataType) {
        SchemaField[] rtpSchemaFields = this.schemaFieldsMap.get(dataType);
        if (null != rtpSchemaFields) {
            return rtpSchemaFields;
        }

        rtpSchemaFields = new SchemaField[5];
        rtpSchemaFields[0] = new SchemaField(RES_TYPE_ID, SchemaFieldType.LONG, new HashMap<>(0));
        rtpSchemaFields[1] = new SchemaField(RES_INS_ID, SchemaFieldType.STRING, new HashMap<>(0));
        rtpSchemaFields[2] = new SchemaField(PERIOD, SchemaFieldType.INTEGER, new HashMap<>(0));
        rtpSchemaFields[3] = new SchemaField(TIME_ID, SchemaFieldType.LONG, new HashMap<>(0));
        rtpSchemaFields[4] = new SchemaField(INDICATORS, SchemaFieldType.STRING, new HashMap<>(0));

        this.schemaFieldsMap.put(dataType, rtpSchemaFields);
        return rtpSchemaFields;
    }

    /**
     * Unlike the body read, this read must be complete. Any shortfall is treated as the end of the
     * stream and raised as an IOException.
     */
    private int readBytesFromStream(DataInputStream dataInputStream, int length, byte[] outputBytes)
            throws IOException {
        int readBytes = ByteUtils.readBytes(dataInputStream, 0, length, outputBytes);
        if (readBytes < length) {
            /*
             * If we came here then it is very much clear that we have less number of bytes than expected in the
             * stream. That is what identifies that we have reached at the stream end. We are not expecting the
             * body data less than the number of bytes mentioned in the header in single shot and hence can treat
             * this as an EOF.
             */
            throw new IOException("Less number of bytes read(" + readBytes + ") compared to total number of bytes("
                    + length + ") because the end of the stream has been reached.");
        }
        return readBytes;
    }

    private SchemaField[] getSchemaFields(Schema tlvBodySchema) {

        // Makes one SchemaField per Avro record field, in declaration order, each with an empty
        // property map. getFields throws AvroRuntimeException if the schema is not a record.
        List<Schema.Field> fields = tlvBodySchema.getFields();
        SchemaField[] schemaFields = new SchemaField[fields.size()];
        int index = 0;
        for (Schema.Field field : fields) {
            String name = field.name();
            // For a primitive, the schema name is its type name, so only the five names matched by
            // getSchemaFieldType map to a type. Other names, such as union, give null.
            SchemaFieldType schemaFieldType = getSchemaFieldType(field.schema().getName());
            schemaFields[index] = new SchemaField(name, schemaFieldType, new HashMap<>(0));
            index++;
        }
        return schemaFields;
    }

    private SchemaFieldType getSchemaFieldType(String type) {
        switch (type) {
        case AVRO_STRING:
            return SchemaFieldType.STRING;
        case AVRO_LONG:
            return SchemaFieldType.LONG;
        case AVRO_DOUBLE:
            return SchemaFieldType.DOUBLE;
        case AVRO_INT:
            return SchemaFieldType.INTEGER;
        case AVRO_BYTES:
            return SchemaFieldType.BYTES;
        default:
            return null;
        }
    }
}
