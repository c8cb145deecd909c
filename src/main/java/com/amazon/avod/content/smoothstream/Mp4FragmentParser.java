/*
 * parse and validate each come in two forms. One takes a byte array with an inclusive start offset
 * and an exclusive end offset, read through a DirectBuffer; the other takes a ByteBuffer. The
 * isVideo flag tells the parser which kind of track the bytes hold. Event message listeners are
 * added and removed apart from parsing, and release frees whatever the parser holds.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.framework.memory.DirectBuffer;

import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Parses MP4 fragments into {@link Fragment}s and tells listeners about the event messages
 * (emsg boxes) they carry.
 */
public interface Mp4FragmentParser {
    /**
     * Told about the event messages of each parsed fragment that has any.
     */
    interface EventMessageListener {
        /**
         * Receives all the messages of one fragment together as a collection.
         */
        void onEventMessage(Collection<EventMessage> messages);
    }

    /**
     * Parses content[startOffsetInc, endOffsetExc), going through {@code directBuffer}.
     */
    Fragment parse(byte[] content, int startOffsetInc, int endOffsetExc, boolean isVideo, DirectBuffer directBuffer)
            throws ContentException;

    Fragment parse(ByteBuffer content, boolean isVideo) throws ContentException;

    /**
     * @throws ContentException when the fragment is malformed
     */
    boolean validate(byte[] content, int startOffsetInc, int endOffsetExc, boolean validateEmbeddedException,
            boolean isVideo, DirectBuffer directBuffer) throws ContentException;

    boolean validate(ByteBuffer content, boolean isVideo) throws ContentException;

    void addEventMessageListener(EventMessageListener listener);

    void removeEventMessageListener(EventMessageListener listener);

    void release();
}
