/*
 * Forwards IVA counter metrics to REX through one shared instance, gated by a flag read once from
 * IVAServerConfig. Each report method first checks its argument for null. Only when the flag is on
 * does it pass the metric name to AloysiusReportingExtensions, tagged with a REX type that
 * separates container, creative, WebView client and VAST events. Because the flag is captured in
 * the constructor, a later change to the config value does not reach this instance.
 */
package com.amazon.avod.playback.session.iva.simid;

import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.playback.config.IVAServerConfig;
import com.amazon.avod.playback.session.iva.simid.IVAAloysiusMetric.IVACounterMetric;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This class can be used to send IVA events/metrics to REX.
 */
public class IVAEventReporter {
    /**
     * Public so IVAWebViewClient can report its load time directly, outside the typed report
     * methods.
     */
    public final AloysiusReportingExtensions mREX;
    /**
     * When false, every report method does nothing after its null check.
     */
    public final boolean mReportIVAEventsToREX;

    /**
     * Holder-class idiom: INSTANCE is built when the holder is first initialized, which the JVM
     * does once and thread-safely.
     */
    public static class SingletonHolder {
        public static final IVAEventReporter INSTANCE = new IVAEventReporter();

        private SingletonHolder() {}
    }

    private IVAEventReporter() {
        final AloysiusReportingExtensions aloysiusReportingExtensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        final IVAServerConfig ivaServerConfig = IVAServerConfig.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(ivaServerConfig, "ivaServerConfig");
        Preconditions.checkNotNull(aloysiusReportingExtensions, "REX");
        mREX = aloysiusReportingExtensions;
        // Unboxed here, so the value is fixed for the life of the singleton.
        mReportIVAEventsToREX = ivaServerConfig.mReportIVAEventsToREX.getValue().booleanValue();
    }

    /**
     * Report IVA Container Metric to REX.
     */
    public void reportContainerMetric(@Nonnull final IVACounterMetric ivaCounterMetric) {
        // The null check runs even when reporting is off, so a null metric fails fast either way.
        Preconditions.checkNotNull(ivaCounterMetric, "IVA_CONTAINER_LOADING metric");

        if (mReportIVAEventsToREX) {
            mREX.report(AloysiusReportingExtensions.REXType.IVA_CONTAINER, ivaCounterMetric.toString());
        }
    }

    /**
     * Report IVA Creative event to REX.
     */
    public void reportCreativeEvent(@Nonnull final IVACounterMetric ivaCounterMetric) {
        Preconditions.checkNotNull(ivaCounterMetric, "IVA_CREATIVE metric");

        if (mReportIVAEventsToREX) {
            mREX.report(AloysiusReportingExtensions.REXType.IVA_CREATIVE, ivaCounterMetric.toString());
        }
    }

    /**
     * Report IVA WebView client metric to REX.
     */
    public void reportIVAWebViewClientMetric(@Nonnull final String ivaWebViewMetric) {
        // Takes a raw string rather than the enum so callers can send both counter names and
        // LoadStatus names through one channel.
        Preconditions.checkNotNull(ivaWebViewMetric, "IVA_WEBVIEW_CLIENT_LOAD metric");

        if (mReportIVAEventsToREX) {
            mREX.report(AloysiusReportingExtensions.REXType.IVA_WEBVIEW_CLIENT, ivaWebViewMetric);
        }
    }

    /**
     * Report IVA VAST event to REX.
     */
    public void reportVastEvent(@Nonnull final IVACounterMetric ivaCounterMetric) {
        Preconditions.checkNotNull(ivaCounterMetric, "IVA_VAST metric");
        if (mReportIVAEventsToREX) {
            mREX.report(AloysiusReportingExtensions.REXType.IVA_VAST, ivaCounterMetric.toString());
        }
    }
}
