// Stand-in for the Fire OS push messaging SDK (com.amazon.device.messaging), which needs the device
// push service: it hands the intents the service would send to the app's handlers.
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

/** Job-based handler of push intents; the receiver hands it each intent through {@link #handle}. */
public abstract class ADMMessageHandlerJobBase extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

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
