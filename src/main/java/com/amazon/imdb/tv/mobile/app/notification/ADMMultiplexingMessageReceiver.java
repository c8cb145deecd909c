/*
 * An Amazon Device Messaging receiver. Its constructor always registers ADMMessageHandlerLegacy
 * through super, and it also registers ADMMessageHandler as a job service when the job base class
 * can be loaded at runtime.
 */
package com.amazon.imdb.tv.mobile.app.notification;

import com.amazon.avod.util.DLog;
import com.amazon.device.messaging.ADMMessageReceiver;

public final class ADMMultiplexingMessageReceiver extends ADMMessageReceiver {
    private static final int SERVICE_ACTIVATION_OFFSET = 8115;

    public ADMMultiplexingMessageReceiver() {
        super(ADMMessageHandlerLegacy.class);

        Class<?> admMessageHandlerJobBase = null;

        // The job service is only registered when the ADM job base class is available.
        try {
            // Loading by name turns a missing class into a caught ClassNotFoundException. The
            // error is only logged, the variable stays null, and construction finishes with the
            // legacy handler alone.
            admMessageHandlerJobBase = Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
        } catch (ClassNotFoundException ce) {
            DLog.exceptionf(ce, "could not find class for "
                    + "com.amazon.device.messaging.ADMMessageHandlerJobBase");
        }

        if ( admMessageHandlerJobBase != null ) {
            registerJobServiceClass(ADMMessageHandler.class, SERVICE_ACTIVATION_OFFSET );
        }

    }

}
