/*
 * Wraps a non-null Android Context and sends each ProducerContext call to an abstract overload
 * that receives that wrapped context, so subclasses decide how services are bound and how the
 * content resolver is found. The interface methods are final, so every call reaches the subclass
 * hooks with the same stored context. getAndroidContext returns that exact object.
 */
package com.amazon.firecard.producer.context;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Objects;

/**
 * Base wrapper around an Android Context object. Sub-classes decide how services are bound and
 * how the content resolver is obtained.
 */
public abstract class AndroidProducerContext implements ProducerContext {
    /** Wrapped Android context */
    private final Context context;

    /**
     * Base constructor for sub-classes
     *
     * @param context Android context to wrap
     */
    public AndroidProducerContext(final Context context) {
        // A null context fails here with NullPointerException, so the final methods below never
        // pass null to the subclass hooks.
        this.context = Objects.requireNonNull(context);
    }

    @Override
    public final boolean bindService(
            final Intent service, final ServiceConnection conn, final int flags) {
        // Passes the stored context, not one the caller chooses, to the subclass hook and returns
        // its boolean result unchanged.
        return bindService(context, service, conn, flags);
    }

    @Override
    public final Context getAndroidContext() {
        return context;
    }

    @Override
    public final ContentResolver getContentResolver() {
        // Uses the same delegation as bindService: the subclass decides how to get the resolver
        // from the stored context.
        return getContentResolver(context);
    }

    /**
     * Attempts to connect to the provided service.
     *
     * @param context Context around which to operate
     * @param service The intent representing the service
     * @param conn The connection
     * @param flags Connection flags
     * @return boolean Whether or not the connection was successful
     */
    @SuppressWarnings("unused")
    public abstract boolean bindService(
            Context context,
            Intent service,
            ServiceConnection conn,
            int flags);

    /**
     * Attempts to retrieve the content resolver based on the provided context
     *
     * @param context The context from which to retrieve a content resolver
     * @return The retrieved content resolver
     */
    @SuppressWarnings("unused")
    public abstract ContentResolver getContentResolver(Context context);
}
