// Stand-in for the Fire OS push messaging SDK (com.amazon.device.messaging), which needs the device
// push service: it hands the intents the service would send to the app's handlers.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's broadcasts and passes them on: to the job handler when one is
 * registered, else to the handler service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> mHandlerService;
    private Class<? extends ADMMessageHandlerJobBase> mJobHandler;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerService) {
        mHandlerService = handlerService;
    }

    protected void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobHandler, int jobId) {
        mJobHandler = jobHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mJobHandler != null) {
            try {
                mJobHandler.getDeclaredConstructor().newInstance().handle(context, intent);
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + mJobHandler, e);
            }
        }
        context.startService(new Intent(intent).setClass(context, mHandlerService));
    }
}
