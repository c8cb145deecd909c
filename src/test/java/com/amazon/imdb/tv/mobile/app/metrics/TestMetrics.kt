package com.amazon.imdb.tv.mobile.app.metrics

import android.content.Context
import com.amazon.artnative.metrics.ARTNativeMetrics
import com.amazon.identity.auth.device.api.DeviceDataStore
import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.map.IdentityManagerImpl
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager

/** The metrics logger as the app's module builds it, over the sign-in stand-in. */
fun testMetricsLogger(context: Context) = MetricsLogger(
    ARTNativeMetricsManager(ARTNativeMetrics()),
    IdentityManagerImpl(context, MAPAccountManager(context), DeviceDataStore.getInstance(context))
)
