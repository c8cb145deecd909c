/*
 * Base for EventData wrappers: every interface method, including setId and toString, is passed
 * unchanged to the wrapped instance. A subclass then overrides only the methods whose behaviour it
 * changes.
 */
package com.amazon.avod.events.data;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Preconditions;

/**
 * Pass through implementation for the EventData interface
 */
public abstract class ForwardingEventData implements EventData {
    public final EventData mInner;

    public ForwardingEventData(final EventData inner) {
        // Null is rejected here, so every forwarded call can use mInner without a check.
        Preconditions.checkNotNull(inner, "inner");
        mInner = inner;
    }

    @Override
    public String getBody() {
        return mInner.getBody();
    }

    @Override
    public long getId() {
        return mInner.getId();
    }

    @Override
    public String getName() {
        return mInner.getName();
    }

    @Override
    public EventPriority getPriority() {
        return mInner.getPriority();
    }

    @Override
    public int getRetryCount() {
        return mInner.getRetryCount();
    }

    @Override
    public String getSessionId() {
        return mInner.getSessionId();
    }

    @Override
    public String getTag() {
        return mInner.getTag();
    }

    @Override
    public long getTimestampMillis() {
        return mInner.getTimestampMillis();
    }

    @Override
    public TokenKey getTokenKey() {
        return mInner.getTokenKey();
    }

    @Override
    public EventType getType() {
        return mInner.getType();
    }

    @Override
    public boolean isProcessed() {
        return mInner.isProcessed();
    }

    @Override
    public void setId(final long id) {
        // Writes through to the wrapped data, so the wrapper and the wrapped instance report the
        // same id afterwards.
        mInner.setId(id);
    }

    @Override
    public String toString() {
        // The wrapper adds nothing to the text; logs show the wrapped data's own description.
        return mInner.toString();
    }
}
