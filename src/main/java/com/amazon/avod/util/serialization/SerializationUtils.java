package com.amazon.avod.util.serialization;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializationUtils {

    /**
     * <p>Deserializes an object from the specified stream.</p>
     * <p>The stream must not be {@code null}.</p>
     *
     * @param inputStream  the serialized object input stream, must not be null
     * @return the deserialized object
     * @throws IllegalArgumentException if {@code inputStream} is {@code null}
     * @throws com.amazon.avod.util.serialization.SerializationException if
     *                                  the serialization fails
     */
    @SuppressFBWarnings(value = "DE", justification = "Intentionally ignoring IOException for #close method")
    public static Object deserialize(final InputStream inputStream) throws SerializationException {
        if (inputStream == null) {
            throw new IllegalArgumentException("The InputStream must not be null");
        }
        // Declared outside the try so the finally can close it. It stays null if the constructor
        // fails while reading the stream header.
        ObjectInputStream objectInputStream = null;
        try {
            // stream closed in the finally
            objectInputStream = new ObjectInputStream(inputStream);
            return objectInputStream.readObject();

        } catch (final ClassNotFoundException ex) {
            // Both checked failures become SerializationException. Only a null stream gives
            // IllegalArgumentException.
            throw new SerializationException(ex);
        } catch (final IOException ex) {
            throw new SerializationException(ex);
        } finally {
            // A close failure is swallowed so it never replaces the returned object or the
            // exception already thrown. Closing also closes the caller's inputStream.
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (final IOException ex) { // NOPMD ignore close exception
                // ignore close exception
            }
        }
    }
}
