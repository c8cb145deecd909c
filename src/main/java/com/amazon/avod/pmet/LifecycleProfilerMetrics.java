/*
 * Pairs each profiled startup stage with a label for metric reporting and an
 * AloysiusReportingExtensions.REXType value. toReportableString returns the label, not the
 * constant name, so PARSE_MANIFEST reports as "rtwParseManifest". The REX type is exposed only
 * through a public field for callers to read.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

public enum LifecycleProfilerMetrics implements MetricParameter {
    PLSM_PREPARE("Prepare", AloysiusReportingExtensions.REXType.TTFF_PLSM_PREPARE),
    DAG_PREPARE("DAG.Prepare", AloysiusReportingExtensions.REXType.TTFF_DAG_PREPARE),
    CONTENT_SESSION_BEGIN("CS.begin", AloysiusReportingExtensions.REXType.TTFF_CONTENT_SESSION_BEGIN),
    FETCH_PLAYBACK_RESOURCES("FetchPlaybackResources", AloysiusReportingExtensions.REXType.TTFF_FETCH_PLAYBACK_RESOURCES),
    AVSM("AVSM", AloysiusReportingExtensions.REXType.TTFF_AVSM),
    CRSM("CRSM", AloysiusReportingExtensions.REXType.TTFF_CRSM),
    VDSM("VDSM", AloysiusReportingExtensions.REXType.TTFF_VDSM),
    PARSE_MANIFEST("rtwParseManifest", AloysiusReportingExtensions.REXType.TTFF_PARSE_MANIFEST),
    ACQUIRE_MANIFEST("rtwAcquireManifest", AloysiusReportingExtensions.REXType.TTFF_ACQUIRE_MANIFEST),
    LICENSING("Licensing", AloysiusReportingExtensions.REXType.TTFF_LICENSING),
    CONFIGURE_DECRYPTION("VideoRenderer.configureDecryption", AloysiusReportingExtensions.REXType.TTFF_CONFIGURE_DECRYPTION),
    CONFIGURE_CODECS("VideoRenderer.configureCodecs", AloysiusReportingExtensions.REXType.TTFF_CONFIGURE_CODECS),
    QUEUEING_SAMPLES("QueueingSamples", AloysiusReportingExtensions.REXType.TTFF_QUEUEING_SAMPLES);
    
    /**
     * Label sent as the reported value; it can differ in case and punctuation from the constant
     * name, as with "CS.begin" for CONTENT_SESSION_BEGIN.
     */
    public final String mReportableString;
    public final AloysiusReportingExtensions.REXType mREXType;

    private LifecycleProfilerMetrics(String reportableString, AloysiusReportingExtensions.REXType rexType) {
        // Both arguments are null-checked before they are stored; a null in any constant
        // declaration would make checkNotNull throw during enum class initialization, so the whole
        // enum would fail to load.
        Preconditions.checkNotNull(reportableString, "reportableString");
        this.mReportableString = reportableString;
        Preconditions.checkNotNull(rexType, "rexType");
        this.mREXType = rexType;
    }

    @Override // com.amazon.avod.metrics.pmet.MetricParameter
    public String toReportableString() {
        return this.mReportableString;
    }
}
