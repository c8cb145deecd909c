// Stand-in for the Fire OS push messaging SDK (com.amazon.device.messaging), which needs the device
// push service: it hands the intents the service would send to the app's handlers.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/** Service that handles push intents on its worker thread. */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ADMIntents.dispatch(intent, new ADMIntents.Handler() {
            @Override
            public void message(Intent message) {
                onMessage(message);
            }

            @Override
            public void registered(String registrationId) {
                onRegistered(registrationId);
            }

            @Override
            public void registrationError(String errorId) {
                onRegistrationError(errorId);
            }

            @Override
            public void unregistered(String registrationId) {
                onUnregistered(registrationId);
            }
        });
    }
}
