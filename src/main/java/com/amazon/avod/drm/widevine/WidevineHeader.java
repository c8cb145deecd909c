/*
 * Reads the key ids out of Widevine PSSH data with a field-by-field protobuf loop, so no generated
 * message class is needed; the outer class only groups the nested parser.
 */
package com.amazon.avod.drm.widevine;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The Widevine header carried in a CENC protection system specific header (PSSH) box.
 */
public final class WidevineHeader {
    /**
     * No instances; the outer class only holds the nested class.
     */
    private WidevineHeader() {
    }

    /**
     * The Widevine PSSH data, a protocol buffers message; only its key ids (field 2, repeated
     * bytes) are read, the other fields are skipped.
     */
    public static final class WidevineCencHeader {
        /**
         * Matched as tag 18: the field number 2 shifted left three bits is 16, and OR-ing in wire
         * type 2 (length-delimited) gives 18.
         */
        private static final int KEY_ID_FIELD_NUMBER = 2;

        public final List<ByteString> keyId_;

        private WidevineCencHeader(@Nonnull final List<ByteString> keyIds) {
            // The list built by parseFrom is wrapped as unmodifiable, so the key ids cannot be
            // changed through this field.
            keyId_ = Collections.unmodifiableList(keyIds);
        }

        /**
         * @throws IOException (an InvalidProtocolBufferException) when the data is not such a message.
         */
        @Nonnull
        public static WidevineCencHeader parseFrom(@Nonnull final byte[] data) throws IOException {
            final CodedInputStream input = CodedInputStream.newInstance(data);
            final List<ByteString> keyIds = new ArrayList<>();
            // readTag returns 0 at the end of input, which ends the loop; empty data therefore
            // yields an empty key id list.
            for (int tag = input.readTag(); tag != 0; tag = input.readTag()) {
                if (tag == (KEY_ID_FIELD_NUMBER << 3 | WireFormat.WIRETYPE_LENGTH_DELIMITED)) {
                    // Every occurrence is kept, in input order, duplicates included.
                    keyIds.add(input.readBytes());
                } else if (!input.skipField(tag)) {
                    // skipField returns false on an end-group tag, which stops parsing and keeps
                    // the ids read so far.
                    break;
                }
            }
            return new WidevineCencHeader(keyIds);
        }
    }
}
