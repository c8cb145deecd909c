/*
 * Supplies a single shared metrics factory bound to an Android context, which fetches the metrics
 * service binder from the generic adapter on first use and always allows recording.
 */
package com.amazon.client.metrics.thirdparty;

import android.content.Context;

import java.util.Objects;

public class AndroidMetricsFactoryImpl extends AbstractMetricsFactoryImpl {
    public final Context mContext;

    public AndroidMetricsFactoryImpl(final Context context) {
        mContext = context;
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized BaseMetricsFactoryImpl getInstance(final Context context) {
        if (sMetricsFactory == null) {
            sMetricsFactory = new AndroidMetricsFactoryImpl(context);
        }
        return sMetricsFactory;
    }

    @Override
    public IMetricsService getService() {
        if (sMetricsService == null) {
            // Obtains the adapter before its static field is read below; a null result throws
            // NullPointerException here.
            Objects.requireNonNull(GenericMetricsServiceAdapter.getInstance(mContext));
            sMetricsService =
                    GenericMetricsServiceAdapter.sGenericMetricsServiceAdapter.mBinder;
        }
        return sMetricsService;
    }

    @Override
    public boolean shouldRecordMetrics() {
        return true;
    }
}
