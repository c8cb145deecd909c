/*
 * Converts Avro SpecificRecords to Avro's JSON encoding, reusing one datum writer and one byte
 * buffer across calls. avroToJson holds the instance lock for the whole conversion because the
 * buffer and the writer's schema are shared state. The buffer is reset after every call, so each
 * result holds only one record.
 */
package com.amazon.client.metrics.nexus;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * AvroUtil converts avro records to their Avro JSON form.
 */
public class AvroUtil {
    private final EncoderFactory mEncoderFactory;
    private final SpecificDatumWriter<SpecificRecord> mRecordWriter;
    private ByteArrayOutputStream mEventOutputStream;

    @Inject
    public AvroUtil() {
        mEncoderFactory = new EncoderFactory();
        mRecordWriter = new SpecificDatumWriter<>();
        mEventOutputStream = new ByteArrayOutputStream(1024);
    }

    /**
     * Convert a single specific record form to Json.
     */
    public String avroToJson(
            final SpecificRecord record) throws IOException {
        // Without the lock, concurrent calls would change the shared writer's schema and write
        // into the same buffer.
        synchronized (this) {
            DataOutputStream byteBufferOutputStream = new DataOutputStream(
                    mEventOutputStream);
            try {
                final JsonEncoder encoder = mEncoderFactory.jsonEncoder(
                        record.getSchema(), byteBufferOutputStream);
                // The schema is set for each record, so records of different schemas can pass
                // through one instance.
                mRecordWriter.setSchema(record.getSchema());
                mRecordWriter.write(record, encoder);
                // The encoder buffers output, so it must flush before the byte buffer is read.
                encoder.flush();
                return mEventOutputStream.toString("UTF-8");
            } finally {
                try {
                    // The reset runs in finally, so a failed write still leaves an empty buffer
                    // for the next call.
                    mEventOutputStream.reset();
                    byteBufferOutputStream.close();
                } catch (IOException e) {
                    // Replace the stream so later conversions start clean.
                    mEventOutputStream = new ByteArrayOutputStream(1024);
                    Log.e(Constants.TAG, "IOException closing DataOutputStream when writing Avro to JSON", e);
                }
            }
        }
    }
}
