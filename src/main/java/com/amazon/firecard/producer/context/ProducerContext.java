package com.amazon.firecard.producer.context;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * An abstraction around an Android Context object
 */
public interface ProducerContext {

    /**
     * Attempts to connect to the provided service
     *
     * @param service The intent representing the service
     * @param conn The connection
     * @param flags Connection flags
     * @return boolean Whether or not the connection was successful
     */
    boolean bindService(
            Intent service, ServiceConnection conn, int flags);

    /**
     * Access the underlying Android context class
     *
     * @return The Android context class wrapped by this ProducerContext object
     */
    Context getAndroidContext();

    /**
     * Retrieve the content resolver associated with this Android context
     *
     * @return The content resolver associated with this Android context
     */
    ContentResolver getContentResolver();
}
