/*
 * Holds one event's fields in memory. It is either freshly created, with the timestamp taken now
 * and not marked processed, or rebuilt with a given timestamp. Getters return the fields as they
 * are. Id, tag, body and retry count stay changeable, while type, name, session, priority,
 * timestamp and token key are fixed at construction. toString builds a sanitised one-line
 * description for logs.
 */
package com.amazon.avod.events.data;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Basic implementation of core EventData operations. Provides consistent operation for getters
 * and toString.
 */
public class BaseEventData implements EventData {
    public final EventType mType;
    public final String mSessionId;
    public final EventPriority mPriority;
    public final long mTimestampMillis;
    public final String mName;
    public String mTag;
    public String mBody;
    public int mRetryCount;
    public final TokenKey mTokenKey;
    public boolean mIsProcessed;
    public long mId;

    public BaseEventData(final EventType type,
                        final String name,
                        final String sessionId,
                        final EventPriority priority,
                        final String tag,
                        final String body,
                        final TokenKey tokenKey) {
        // Stays -1 until setId assigns an id.
        mId = -1L;
        mType = type;
        mName = name;
        mSessionId = sessionId;
        mPriority = priority;
        // Creation time is taken here, so the age in toString and BatchedEventHelper's expiry
        // check both count from construction.
        mTimestampMillis = System.currentTimeMillis();
        mTag = tag;
        mBody = body;
        mRetryCount = 0;
        mIsProcessed = false;
        mTokenKey = tokenKey;
    }

    /**
     * Rebuilds event data read back from the events table, keeping its stored creation time.
     */
    public BaseEventData(final EventType type, final String name, final String sessionId,
                         final EventPriority priority, final String tag, final String body,
                         final TokenKey tokenKey, final long timestampMillis) {
        mId = -1L;
        mType = type;
        mName = name;
        mSessionId = sessionId;
        mPriority = priority;
        // Uses the given time instead of now, so the age keeps counting from when the event was
        // first made.
        mTimestampMillis = timestampMillis;
        mTag = tag;
        mBody = body;
        mTokenKey = tokenKey;
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public EventPriority getPriority() {
        return mPriority;
    }

    @Override
    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    @Override
    public TokenKey getTokenKey() {
        return mTokenKey;
    }

    @Override
    public EventType getType() {
        return mType;
    }

    @Override
    public boolean isProcessed() {
        return mIsProcessed;
    }

    @Override
    public void setId(final long id) {
        mId = id;
    }

    @Override
    public String toString() {
        // Age is whole minutes since mTimestampMillis, truncated: for example, 150000 ms gives 2.
        // Locale.US keeps digits and date text the same whatever the device locale is; the date
        // uses the default time zone and prints its offset.
        final String rep = String.format(Locale.US,
                "Event=[%d: %s/%s]; Session=[%s]; Time=[%s]; Age=[%dmins]; Tag=[%s]; Body=[%s]",
                mId,
                mType,
                mName,
                mSessionId,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US)
                        .format(new Date(mTimestampMillis)),
                TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - mTimestampMillis),
                mTag,
                mBody);

        // Session id, tag and body all go into this text, so the whole string passes through the
        // log sanitiser before it is returned.
        return DLog.sanitize_avod_message(rep);
    }
}
