/*
 * Holds one parsed event message: its id, scheme URI, value and payload bytes, plus a
 * presentation-time delta and a duration that are turned into TimeSpan values once, in the
 * constructor, from tick counts and a shared timescale. All fields are final and the getters
 * return the stored objects directly, so the ByteBuffer handed out is the same instance passed in.
 */
package com.amazon.avod.content.smoothstream;

import androidx.annotation.Keep;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * An immutable holder for a parsed event message.
 */
public class EventMessage {
    private final int mId;
    @Nonnull
    private final String mSchemeIdUri;
    @Nonnull
    private final String mValue;
    @Nonnull
    private final ByteBuffer mMessageData;
    @Nonnull
    private final TimeSpan mPresentationTimeDelta;
    @Nonnull
    private final TimeSpan mEventDuration;

    @Keep
    public EventMessage(final int id, @Nonnull final String schemeIdUri, @Nonnull final String value,
            @Nonnull final ByteBuffer messageData, final int timeScale, final int presentationTimeDelta,
            final int duration) {
        mId = id;
        // Each check throws a NullPointerException carrying the argument's name, before any
        // TimeSpan is built.
        mSchemeIdUri = Preconditions.checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = Preconditions.checkNotNull(value, "value");
        mMessageData = Preconditions.checkNotNull(messageData, "messageData");
        // Delta and duration are both counted in timeScale units; timeScale is widened to long for
        // TimeSpan.
        mPresentationTimeDelta = new TimeSpan(presentationTimeDelta, (long) timeScale);
        mEventDuration = new TimeSpan(duration, (long) timeScale);
    }

    @Nonnull
    public TimeSpan getEventDuration() {
        return mEventDuration;
    }

    public int getId() {
        return mId;
    }

    @Nonnull
    public ByteBuffer getMessageData() {
        return mMessageData;
    }

    @Nonnull
    public TimeSpan getPresentationTimeDelta() {
        return mPresentationTimeDelta;
    }

    @Nonnull
    public String getSchemeIdUri() {
        return mSchemeIdUri;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "EventMessage{" +
                "mId=" + mId +
                ", mSchemeIdUri='" + mSchemeIdUri + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mMessageData=" + mMessageData +
                ", mPresentationTimeDelta=" + mPresentationTimeDelta +
                ", mEventDuration=" + mEventDuration +
                '}';
    }

}
