// Stand-in for the Fire OS push messaging SDK (com.amazon.device.messaging), which needs the device
// push service: it hands the intents the service would send to the app's handlers.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/** The intents of the push service and how a handler is told of them. */
final class ADMIntents {
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_ERROR = "error";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private ADMIntents() {
    }

    interface Handler {
        void message(Intent intent);

        void registered(String registrationId);

        void registrationError(String errorId);

        void unregistered(String registrationId);
    }

    static void dispatch(Intent intent, Handler handler) {
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            handler.message(intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_ERROR)) {
                handler.registrationError(intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
                handler.unregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
            } else {
                handler.registered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
            }
        }
    }
}
