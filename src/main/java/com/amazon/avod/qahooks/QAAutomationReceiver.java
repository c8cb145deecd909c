/*
 * A broadcast receiver whose onReceive answers every intent only by logging its action, with a
 * note that the device has not been enabled for QA testing. The one shared instance comes from the
 * nested holder, which creates it the first time the holder class is used.
 */
package com.amazon.avod.qahooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.util.DLog;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines and binds broadcast actions to a {@link QATestFeature}.
 */
public class QAAutomationReceiver extends BroadcastReceiver {

    public boolean mIsQABroadcastsEnabled;

    public final Map<String, Class<? extends QATestFeature>> FEATURE_ACTION_MAP = new HashMap<String, Class<? extends QATestFeature>>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action is the only part of the intent that is read, and nothing is passed on to any
        // feature.
        DLog.logf("The broadcast that was sent with action %s cannot be passed to the corresponding feature "
                + "because the current device has not been enabled for QA testing", intent.getAction());
    }

    private QAAutomationReceiver() {
    }

    public static class SingletonHolder {
        public static final QAAutomationReceiver INSTANCE = new QAAutomationReceiver();

        private SingletonHolder() { }
    }
}
