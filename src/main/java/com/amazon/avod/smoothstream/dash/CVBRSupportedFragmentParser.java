/*
 * Parses MP4 fragments through a native fragment wrapper and forwards any event messages found in
 * a parsed DASH fragment to registered listeners. The byte-array paths copy the given range into a
 * caller-supplied DirectBuffer before parsing. The ByteBuffer paths parse the given buffer
 * directly. Every parse runs under one lock and then passes through handleEmsg, so listeners are
 * called on the parsing thread while that lock is held. The validate methods return true whenever
 * parsing succeeds; a failed parse surfaces as the exception thrown by the parse.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.Fragment;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A parser for Fragment. Parses through Mp4FragmentJni and notifies listeners of event messages.
 */
public class CVBRSupportedFragmentParser implements Mp4FragmentParser {

    public final Mp4FragmentJni mFragmentJni;
    public final Object mSyncObj = new Object();
    /**
     * A copy-on-write list lets listeners be added or removed while handleEmsg iterates. An
     * ongoing dispatch sees the list as it was when the iteration began.
     */
    public final Collection<EventMessageListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Both parser options are read once in the constructor and passed to every native parse call,
     * so later changes to the config are not seen by this instance.
     */
    public final int mDashParserFlags;
    public final boolean mShouldSupportSignedCompositionTimeOffset;

    /**
     * The native wrapper is created here from the library loader, so each parser instance owns its
     * own wrapper.
     */
    public CVBRSupportedFragmentParser(final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader,
                                       final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        Mp4FragmentJni mp4FragmentJni = new Mp4FragmentJni(playbackNativeLibrariesLoader);
        Preconditions.checkNotNull(mp4FragmentJni, "mp4FragmentJni");
        mFragmentJni = mp4FragmentJni;
        Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "config");
        mDashParserFlags = smoothStreamingPlaybackConfig.getDashParserFlags();
        mShouldSupportSignedCompositionTimeOffset =
                smoothStreamingPlaybackConfig.mShouldSupportSignedCompositionTimeOffset.getValue().booleanValue();
    }

    @Override
    public Fragment parse(byte[] content,
                          int startOffsetInc,
                          int endOffsetExc,
                          boolean isVideo,
                          DirectBuffer directBuffer) throws ContentException {
        return parseInternal(content,
                             startOffsetInc,
                             endOffsetExc,
                             isVideo,
                             directBuffer);
    }

    @Override
    public boolean validate(byte[] content,
                            int startOffsetInc,
                            int endOffsetExc,
                            boolean validateEmbeddedException,
                            boolean isVideo,
                            DirectBuffer directBuffer) throws ContentException {
        // Parsing serves only as the validity check: the resulting fragment is discarded, but its
        // event messages are still sent to listeners.
        parseInternal(content,
                     startOffsetInc,
                     endOffsetExc,
                     isVideo,
                     directBuffer);
        return true;
    }

    @Override
    public Fragment parse(ByteBuffer content, boolean isVideo) throws ContentException {
        // All native parses share mSyncObj, so one parser instance parses one fragment at a time
        // across threads.
        synchronized (mSyncObj) {
            return handleEmsg(mFragmentJni.parse(content, isVideo, mDashParserFlags, mShouldSupportSignedCompositionTimeOffset));
        }
    }

    @Override
    public boolean validate(ByteBuffer content, boolean isVideo) throws ContentException {
        synchronized (mSyncObj) {
            final Fragment fragment = mFragmentJni.parse(content, isVideo, mDashParserFlags, mShouldSupportSignedCompositionTimeOffset);
            handleEmsg(fragment);
            return true;
        }
    }

    /**
     * Copies the bytes in [startOffsetInc, endOffsetExc) into the direct buffer, then parses from
     * it. For example, offsets 100 and 612 ensure a capacity of 512 and copy 512 bytes starting at
     * position 0. The lock also guards the shared direct buffer against concurrent refills.
     */
    public final Fragment parseInternal(final byte[] content,
                                        int startOffsetInc,
                                        int endOffsetExc,
                                        boolean isVideo,
                                        final DirectBuffer directBuffer) throws ContentException {
        synchronized (mSyncObj) {
            directBuffer.ensureCapacity(endOffsetExc - startOffsetInc);
            final ByteBuffer buffer = directBuffer.mByteBuffer;
            // clear() resets the position to zero and the limit to the capacity, so the copy
            // always starts at the front of the buffer whatever an earlier parse left behind.
            buffer.clear();
            buffer.put(content, startOffsetInc, endOffsetExc - startOffsetInc);
            return handleEmsg(mFragmentJni.parse(directBuffer, isVideo, mDashParserFlags, mShouldSupportSignedCompositionTimeOffset));
        }
    }

    @Override
    public void addEventMessageListener(final EventMessageListener listener) {
        // A null listener throws NullPointerException before the list changes. Adding the same
        // listener twice registers it twice, and it is then called twice for each message batch.
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public void removeEventMessageListener(final EventMessageListener listener) {
        // Removes one matching registration, so a listener added twice stays registered once after
        // a single removal.
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public void release() {
        // Taking the lock makes release wait for any parse in progress to finish.
        synchronized (mSyncObj) {
            // Nothing is released here.
            Objects.requireNonNull(mFragmentJni);
        }
    }

    /**
     * Assumes the native parser returns a DashFragment; any other Fragment type would throw
     * ClassCastException here. Each listener receives the whole message collection in one call,
     * and when the collection is empty no listener is called.
     */
    public final Fragment handleEmsg(final Fragment fragment) {
        final Collection<EventMessage> emsgs = ((DashFragment) fragment).getEventMessages();
        if (!emsgs.isEmpty()) {
            for (final EventMessageListener listener : mListeners) {
                listener.onEventMessage(emsgs);
            }
        }
        return fragment;
    }
}
