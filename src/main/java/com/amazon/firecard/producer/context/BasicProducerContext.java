/*
 * Gives the plainest ProducerContext: both hooks call straight through to the Android Context they
 * receive, so behavior matches using that Context directly.
 */
package com.amazon.firecard.producer.context;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Producer context providing a basic implementation around a core Android Context object
 */
@SuppressWarnings("unused")
public class BasicProducerContext extends AndroidProducerContext {

    /**
     * Creates a context wrapping the given Android context
     *
     * @param context Android context to wrap
     */
    public BasicProducerContext(final Context context) {
        super(context);
    }

    @Override
    public boolean bindService(final Context context,
                               final Intent service,
                               final ServiceConnection conn,
                               final int flags) {
        // The result is whatever Context.bindService reports for this intent and flags. The
        // context is the wrapped one that the base class passes in.
        return context.bindService(service, conn, flags);
    }

    @Override
    public ContentResolver getContentResolver(final Context context) {
        // Returns the resolver of the context handed in by the base class.
        return context.getContentResolver();
    }
}
