/*
 * Tests AvroDeserializer through the ISocketDeserializer calls a host makes, feeding it byte
 * streams of TLV packets. The helpers encode header and body records with Avro's
 * GenericDatumWriter and BinaryEncoder, frame them as packets, and join the packets into one
 * ByteArrayInputStream that open hands to init. Each test then calls poll once per packet, in
 * stream order, because a data packet's dataType must already have had its schema packet read.
 * Failures are checked by the exact DataDecoderException message, and the last test calls
 * ByteUtils directly.
 */
package com.huawei.cloudsop.odaehelper.plugin.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.odaehelper.plugin.exception.DataDecoderException;
import com.huawei.cloudsop.odaehelper.plugin.schema.PairRecord;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.jupiter.api.Test;

/**
 * Drives {@link AvroDeserializer} as a host does, on TLV streams built with Avro's own encoder.
 */
class AvroDeserializerTest {

    /**
     * Avro schema of the header record, with dataType and option as strings and operation as an
     * int; packet encodes every header with it.
     */
    private static final Schema HEADER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"H\",\"fields\":["
            + "{\"name\":\"dataType\",\"type\":\"string\"},{\"name\":\"operation\",\"type\":\"int\"},"
            + "{\"name\":\"option\",\"type\":\"string\"}]}");

    /**
     * Sent as the body of schema packets; its string, int, long and double fields cover the four
     * conversions StructuredRecord makes.
     */
    static final String PM_SCHEMA = "{\"type\":\"record\",\"name\":\"PM\",\"fields\":["
            + "{\"name\":\"res_ins_id\",\"type\":\"string\"},{\"name\":\"period\",\"type\":\"int\"},"
            + "{\"name\":\"time_id\",\"type\":\"long\"},{\"name\":\"usage\",\"type\":\"double\"}]}";

    private static final Schema PM = new Schema.Parser().parse(PM_SCHEMA);

    /**
     * Has fields that differ from PM_SCHEMA, so the tests can show that a later schema packet
     * replaces an earlier one for the same dataType, and that two dataTypes keep separate schemas.
     */
    private static final String OTHER_SCHEMA = "{\"type\":\"record\",\"name\":\"O\",\"fields\":["
            + "{\"name\":\"period\",\"type\":\"int\"},{\"name\":\"load\",\"type\":\"long\"}]}";

    private static final Schema OTHER = new Schema.Parser().parse(OTHER_SCHEMA);

    /** Encodes one record of {@link #PM}: res_ins_id, period, time_id, usage. */
    static byte[] pm(String resInsId, int period, long timeId, double usage) throws IOException {
        GenericRecord row = new GenericData.Record(PM);
        row.put("res_ins_id", resInsId);
        row.put("period", period);
        row.put("time_id", timeId);
        row.put("usage", usage);
        return encode(PM, row);
    }

    /** Encodes one record of {@link #OTHER}: period, load. */
    private static byte[] other(int period, long load) throws IOException {
        GenericRecord row = new GenericData.Record(OTHER);
        row.put("period", period);
        row.put("load", load);
        return encode(OTHER, row);
    }

    static byte[] encode(Schema schema, GenericRecord record) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Passing null as the reuse argument makes the factory build a new encoder for each call.
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
        // The binary encoder buffers its output, so without this flush the returned array could
        // come back short or empty.
        encoder.flush();
        return out.toByteArray();
    }

    /** One TLV packet whose body length field is the given one. */
    static byte[] packet(String dataType, int operation, int bodyLength, byte[]... bodyParts) throws IOException {
        // Packet layout: the bytes 1 and 1, the header length as a 2-byte big-endian short, the
        // header, the body length as a 4-byte big-endian int, then the body parts back to back.
        // Taking bodyLength as its own argument lets tests write a length that disagrees with the
        // body, such as 0, -1 or 100 over a shorter body.
        GenericRecord header = new GenericData.Record(HEADER);
        header.put("dataType", dataType);
        header.put("operation", operation);
        header.put("option", "");
        byte[] headerBytes = encode(HEADER, header);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {1, 1});
        out.write(ByteBuffer.allocate(2).putShort((short) headerBytes.length).array());
        out.write(headerBytes);
        out.write(ByteBuffer.allocate(4).putInt(bodyLength).array());
        for (byte[] part : bodyParts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /** One TLV packet whose body length field is the body's length. */
    static byte[] packet(String dataType, int operation, byte[]... bodyParts) throws IOException {
        // The body length is the sum of the parts, so two encoded records give one length covering
        // both.
        return packet(dataType, operation, Arrays.stream(bodyParts).mapToInt(p -> p.length).sum(), bodyParts);
    }

    static byte[] schema(String dataType, String schemaJson) throws IOException {
        // A schema packet carries SCHEMA_OPERATION and the schema JSON as UTF-8 bytes.
        return packet(dataType, TLVHeader.SCHEMA_OPERATION, schemaJson.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static ISocketDeserializer open(InputStream in) {
        ISocketDeserializer deserializer = new AvroDeserializer();
        deserializer.init(in, new HashMap<>(), new HashMap<>());
        return deserializer;
    }

    private static ISocketDeserializer open(byte[]... packets) {
        // All packets share one stream, so successive polls read them in the order given.
        return open(new ByteArrayInputStream(concat(packets)));
    }

    private static String message(ISocketDeserializer deserializer) {
        // Fails the test unless poll throws, and gives back the message for an exact comparison.
        return assertThrows(DataDecoderException.class, deserializer::poll).getMessage();
    }

    @Test
    void schemaPacketGivesNoRecordsAndALaterOneReplacesIt() throws IOException {
        ISocketDeserializer deserializer = open(schema("PM_1234", PM_SCHEMA), schema("PM_1234", OTHER_SCHEMA),
                packet("PM_1234", TLVHeader.DATA_OPERATION, other(900, 8L)));

        // The two schema packets give no records; the data packet is then decoded with the second
        // schema, so the record shows period and load.
        assertTrue(deserializer.poll().isEmpty());
        assertTrue(deserializer.poll().isEmpty());
        StructuredRecord record = deserializer.poll().get(0).getValue();
        assertEquals("{period=900, load=8}", record.toString());
    }

    @Test
    void dataPacketGivesOneTypedRecordPerRecord() throws IOException {
        ISocketDeserializer deserializer = open(schema("PM_1234", PM_SCHEMA), packet("PM_1234",
                TLVHeader.DATA_OPERATION, pm("ne1", 300, 1700000000000L, 1.0), pm("ne2", 60, 7L, 2.5)));
        deserializer.poll();

        List<PairRecord<String, StructuredRecord>> records = deserializer.poll();
        assertEquals(2, records.size());
        assertEquals("PM_1234", records.get(0).getKey());
        StructuredRecord first = records.get(0).getValue();
        assertEquals("ne1", first.get("res_ins_id"));
        // period is declared int and comes back as an Integer, time_id as a Long and usage as a
        // Double, as StructuredRecord's conversion gives them.
        assertEquals(300, first.get("period"));
        assertEquals(1700000000000L, first.get("time_id"));
        assertEquals(1.0, first.get("usage"));
        StructuredRecord second = records.get(1).getValue();
        assertEquals(7L, second.get("time_id"));
        assertEquals(2.5, second.get("usage"));
    }

    @Test
    void realTimeRecordComesBackUnderTheSecTypeWithItsIndicators() throws IOException {
        // With period 30 the test expects the record under PM_SEC rather than PM_1234, with
        // res_type_id 1234 taken as a Long from the dataType's digits after the underscore, and
        // usage moved into an indicators JSON text; periods 300 and 60 above stay under PM_1234.
        ISocketDeserializer deserializer = open(schema("PM_1234", PM_SCHEMA),
                packet("PM_1234", TLVHeader.DATA_OPERATION, pm("ne1", 30, 5L, 1.5)));
        deserializer.poll();

        List<PairRecord<String, StructuredRecord>> records = deserializer.poll();
        assertEquals(1, records.size());
        assertEquals("PM_SEC", records.get(0).getKey());
        assertEquals("{res_type_id=1234, res_ins_id=ne1, period=30, time_id=5, indicators={\"usage\":1.5}}",
                records.get(0).getValue().toString());
        assertEquals(1234L, records.get(0).getValue().get("res_type_id"));
    }

    @Test
    void eachPollReadsOnePacketAndEachTypeKeepsItsSchema() throws IOException {
        ISocketDeserializer deserializer = open(schema("PM_1", PM_SCHEMA), schema("CPU_2", OTHER_SCHEMA),
                packet("CPU_2", TLVHeader.DATA_OPERATION, other(300, 42L)),
                packet("PM_1", TLVHeader.DATA_OPERATION, pm("ne1", 300, 1L, 0.5)));

        assertTrue(deserializer.poll().isEmpty());
        assertTrue(deserializer.poll().isEmpty());
        // The records come back in packet order, each under its own dataType and decoded with that
        // type's schema.
        assertEquals("CPU_2 {period=300, load=42}", line(deserializer.poll()));
        assertEquals("PM_1 {res_ins_id=ne1, period=300, time_id=1, usage=0.5}", line(deserializer.poll()));
        // All four packets are consumed, so a fifth poll reads 0 of the 2 bytes it needs and
        // fails.
        assertEquals("Less number of bytes read(0) compared to total number of bytes(2) because the end of the "
                + "stream has been reached.", message(deserializer));
    }

    private static String line(List<PairRecord<String, StructuredRecord>> records) {
        assertEquals(1, records.size());
        return records.get(0).getKey() + " " + records.get(0).getValue();
    }

    @Test
    void closeClosesTheStreamGivenToInit() {
        boolean[] closed = {false};
        // Overrides close only to record that it was called, so the check shows close reaches the
        // stream given to init.
        InputStream in = new FilterInputStream(new ByteArrayInputStream(new byte[0])) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        open(in).close();
        assertTrue(closed[0]);
    }

    @Test
    void deserializedInstanceReadsPacketsAfterInit() throws IOException, ClassNotFoundException {
        // Round-trips a fresh instance through Java serialization, as ISocketDeserializer is
        // Serializable; the copy has no stream, so poll fails until init is called.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new AvroDeserializer());
        }
        ISocketDeserializer deserializer;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            deserializer = (ISocketDeserializer) in.readObject();
        }
        assertTrue(message(deserializer).startsWith("InputStream is not initialized"));

        // init accepts null schema and property maps here.
        deserializer.init(new ByteArrayInputStream(concat(schema("PM_1234", PM_SCHEMA),
                packet("PM_1234", TLVHeader.DATA_OPERATION, pm("ne1", 300, 2L, 3.0)))), null, null);
        assertTrue(deserializer.poll().isEmpty());
        assertEquals("PM_1234 {res_ins_id=ne1, period=300, time_id=2, usage=3.0}", line(deserializer.poll()));
    }

    @Test
    void initAndPollRefuseAMissingStream() {
        assertEquals("InputStream should not be null.", assertThrows(DataDecoderException.class,
                () -> new AvroDeserializer().init(null, null, null)).getMessage());
        assertEquals("InputStream is not initialized, call init(InputStream, Map<String, SchemaField[]>, "
                + "Map<String, String>) API to initialize the input stream.", message(new AvroDeserializer()));
    }

    @Test
    void badHeadersAreRefused() throws IOException {
        // The bytes 1 and 1, then a header length of 0.
        assertEquals("Header length is 0 in the TLV packet.", message(open(new byte[] {1, 1, 0, 0})));
        // A dataType of one space is refused as empty, so blank counts as empty.
        assertEquals("'dataType' is empty in the header.", message(open(schema(" ", PM_SCHEMA))));
        byte[] cut = schema("PM_1234", PM_SCHEMA);
        // The copy keeps the 4 framing bytes and 3 header bytes; cut[3] is the low byte of the
        // header length, which is the whole length because the header is under 256 bytes.
        assertEquals("Less number of bytes read(3) compared to total number of bytes(" + (cut[3] & 0xFF)
                + ") because the end of the stream has been reached.", message(open(Arrays.copyOf(cut, 7))));
    }

    @Test
    void badBodiesAreRefused() throws IOException {
        // A data packet whose dataType never had a schema packet.
        assertEquals("Schema not found for the dataType 'PM_1234'.",
                message(open(packet("PM_1234", TLVHeader.DATA_OPERATION, pm("ne1", 300, 1L, 1.0)))));
        // Zero, negative and above-MAX_LEN body lengths are each refused; the last message shows
        // MAX_LEN + 1 as 1000001.
        assertEquals("Body length is 0 as per the TLV Packet.", message(open(packet("PM_1234", 1, 0))));
        assertEquals("Body length -1 as per the TLV Packet is out of range.", message(open(packet("PM_1234", 1, -1))));
        assertEquals("Body length 1000001 as per the TLV Packet is out of range.",
                message(open(packet("PM_1234", 1, ByteUtils.MAX_LEN + 1))));
        // A schema body of only spaces is refused as empty.
        assertEquals("Body schema is empty as per the TLV Packet.", message(open(schema("PM_1234", "  "))));
        byte[] noBodyLength = schema("PM_1234", PM_SCHEMA);
        // Keeps the header and 2 of the 4 body length bytes, so the stream ends inside the body
        // length field.
        byte[] headerOnly = Arrays.copyOf(noBodyLength, 4 + (noBodyLength[3] & 0xFF) + 2);
        assertEquals("IOException came while desirializing body data.", message(open(headerOnly)));
    }

    @Test
    void shortBodiesAndBadRealTimeTypesGiveTheRecordsBeforeTheFault() throws IOException {
        byte[] first = pm("ne1", 300, 1L, 1.0);
        byte[] second = pm("ne2", 300, 2L, 2.0);
        // The body length says 100 but the body holds two whole records and the first 5 bytes of a
        // third.
        byte[] cutThird = Arrays.copyOf(pm("ne3", 300, 3L, 3.0), 5);
        ISocketDeserializer shortBody = open(schema("PM_1234", PM_SCHEMA),
                packet("PM_1234", TLVHeader.DATA_OPERATION, 100, first, second, cutThird));
        shortBody.poll();
        // The two whole records come back instead of an error.
        assertEquals(2, shortBody.poll().size());

        // PM_ABC has no numeric suffix and the middle record has period 30, so only the record
        // before it comes back; the later record is dropped too.
        ISocketDeserializer noSuffix = open(schema("PM_ABC", PM_SCHEMA),
                packet("PM_ABC", TLVHeader.DATA_OPERATION, first, pm("ne2", 30, 2L, 2.0), second));
        noSuffix.poll();
        List<PairRecord<String, StructuredRecord>> records = noSuffix.poll();
        assertEquals(1, records.size());
        assertEquals("ne1", records.get(0).getValue().get("res_ins_id"));
    }

    @Test
    void byteRulesHoldAsDocumented() throws IOException {
        // Two bytes read big-endian as unsigned: 0xFF02 is 65282.
        assertEquals(65282, ByteUtils.byte2int(new byte[] {(byte) 0xFF, 2}));
        // Four bytes read as a signed int: 0x80000001 is -2147483647.
        assertEquals(-2147483647, ByteUtils.byte2int(new byte[] {(byte) 0x80, 0, 0, 1}));

        byte[] buffer = new byte[8];
        // Hands out at most one byte per read, so readBytes must loop over short reads to fill the
        // count it was asked for.
        InputStream oneAtATime = new FilterInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5})) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // Three bytes land at buffer offsets 1 to 3, leaving offset 0 untouched.
        assertEquals(3, ByteUtils.readBytes(oneAtATime, 1, 3, buffer));
        assertEquals("[0, 1, 2, 3, 0, 0, 0, 0]", Arrays.toString(buffer));
        // Only the bytes 4 and 5 remain, so the return is the 2 bytes read, not the 4 asked for.
        assertEquals(2, ByteUtils.readBytes(oneAtATime, 0, 4, buffer));
        // With the stream at its end both calls return 0 rather than throwing, even for a length
        // past the buffer's 8 bytes or past MAX_LEN.
        assertEquals(0, ByteUtils.readBytes(oneAtATime, 0, 9, buffer));
        assertEquals(0, ByteUtils.readBytes(oneAtATime, 0, ByteUtils.MAX_LEN + 1, new byte[ByteUtils.MAX_LEN + 2]));
    }
}
