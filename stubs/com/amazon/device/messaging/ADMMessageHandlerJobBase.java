// Stand-in for the Fire OS push messaging SDK (com.amazon.device.messaging), which needs the device
// push service: it hands the intents the service would send to the app's handlers.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/** Job-based handler of push intents. */
public abstract class ADMMessageHandlerJobBase {
    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onRegistrationError(Context context, String errorId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /** Handles one push intent. */
    public void handle(final Context context, Intent intent) {
        ADMIntents.dispatch(intent, new ADMIntents.Handler() {
            @Override
            public void message(Intent message) {
                onMessage(context, message);
            }

            @Override
            public void registered(String registrationId) {
                onRegistered(context, registrationId);
            }

            @Override
            public void registrationError(String errorId) {
                onRegistrationError(context, errorId);
            }

            @Override
            public void unregistered(String registrationId) {
                onUnregistered(context, registrationId);
            }
        });
    }
}
