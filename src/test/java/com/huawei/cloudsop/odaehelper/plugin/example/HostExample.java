package com.huawei.cloudsop.odaehelper.plugin.example;

import com.huawei.cloudsop.odaehelper.plugin.exception.DataDecoderException;
import com.huawei.cloudsop.odaehelper.plugin.schema.PairRecord;
import com.huawei.cloudsop.odaehelper.plugin.schema.StructuredRecord;
import com.huawei.cloudsop.odaehelper.plugin.serialization.AvroDeserializer;
import com.huawei.cloudsop.odaehelper.plugin.serialization.ISocketDeserializer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Example host: does the part of the program that loads the library, with a file holding a TLV
 * stream in place of a socket's stream. It prints each record as its key and its fields.
 */
public final class HostExample {

    private HostExample() {
    }

    /**
     * @param args
     *            the path of the file holding the TLV stream
     */
    public static void main(String[] args) throws IOException {
        // With no argument this throws ArrayIndexOutOfBoundsException before the deserializer is
        // created.
        FileInputStream in = new FileInputStream(args[0]);
        ISocketDeserializer deserializer = new AvroDeserializer();
        // The schema map is empty because schemas arrive as schema packets in the stream itself.
        deserializer.init(in, new HashMap<>(), new HashMap<>());
        int status = 0;
        try {
            // On a file stream available() counts the bytes left, so the loop ends at end of file.
            // A schema packet yields an empty list and prints nothing.
            while (in.available() > 0) {
                for (PairRecord<String, StructuredRecord> record : deserializer.poll()) {
                    System.out.println(record.getKey() + " " + record.getValue());
                }
            }
        } catch (DataDecoderException e) {
            System.err.println(e.getMessage());
            // Decoding stops at the first bad packet; later packets in the file are not read.
            status = 1;
        } finally {
            deserializer.close();
        }
        // The finally block closes the stream before exit. An IOException from available() also
        // passes through finally and then propagates out of main.
        System.exit(status);
    }
}
