package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;

/**
 * Class to hold common constants.
 */
public class Constants {
    /**
     * Not final: initTag replaces it, and this default is used until then.
     */
    public static String TAG = "DCMNexus:???";

    // The action used when the upload intent is passed to the nexus
    // service with a single producer Id.
    public static final String ACTION_UPLOAD_EVENTS = "com.amazon.client.metrics.nexus.action.UPLOAD_EVENTS";

    public static final String ACTION_UPLOAD_EVENTS_MULTI_PRODUCERS = "com.amazon.client.metrics.nexus.action.MULTI_UPLOAD_EVENTS";

    // The common schema fields.
    public static final String KEY_MESSAGE_ID = "messageId";
    public static final String KEY_PRODUCER_ID = "producerId";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_SCHEMA_ID = "schemaId";

    /**
     * 10 MiB, that is 10,485,760 bytes.
     */
    public static final long DEFAULT_MAX_RING_SIZE = 10 * 1024 * 1024;

    /**
     * One hour, 3,600,000 ms. This is the exclusive upper bound of the upload jitter.
     */
    public static final int UPLOAD_INTERVAL_JITTER_MILLIES = 1000 * 60 * 60;
    public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
    public static final String SCHEDULING_TIME = "SCHEDULING_TIME";
    public static final String FORCED_UPLOAD = "FORCED_UPLOAD";
    public static final String INTERVAL_WITHOUT_JITTER = "INTERVAL_WITHOUT_JITTER";
    public static final String EXTRA_PRODUCER_ID = "EXTRA_PRODUCER_ID";
    public static final String WIFI_ONLY_UPLOAD_CONFIG = "WIFI_ONLY_UPLOAD_CONFIG";

    // Common shared charset
    public static final Charset UTF8 = Charset.forName("UTF-8");

    // Configures the log tag to be Nexus:CONSUMER_APP_NAME, cut to 23 characters
    public static void initTag(Context context) {
        try {
            String tag =
                    "Nexus:" + context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()
                            .trim().replaceAll("\\s", "");
            // Android limits log tags to 23 characters. Example: label "My App" becomes
            // "Nexus:MyApp".
            TAG = tag.substring(0, Math.min(tag.length(), 23));
        } catch (Throwable e) {
            // Catching Throwable means any failure leaves TAG at its earlier value.
            Log.w(TAG, "Problem configuring log TAG", e);
        }
    }
}
