package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;

import javax.annotation.Nonnull;

/**
 * Interface to calculate bandwidth, latency, front buffer size, etc. in order to decide whether the current QoE is good or not.
 *
 */
public interface QoeEvaluatorInterface {

    /**
     * Starts evaluation with the URL in use at that moment. Later URL changes arrive through
     * handleCdnSwitchedEvent.
     */
    void begin(@Nonnull final VideoSpecification videoSpecification,
                      final long currentMediaPositionMillis,
                      @Nonnull final NetworkHistoryManager networkHistoryManager,
                      @Nonnull final QoeEventTranslator currentQoeEventTranslator,
                      @Nonnull final ContentSessionType contentSessionType,
                      @Nonnull final ContentUrl currentContentUrl);

    void end();

    void setClamper(@Nonnull final QualityLevelClamper clamper);

    void onBufferingStart();

    void onBufferingStop();

    /**
     * Each downloaded fragment is passed in as one FragmentDownloadInfo sample.
     */
    void handleFragmentDownloadedEvent(FragmentDownloadInfo fragmentDownloadEventInfo);

    void handleManifestDownloadedEvent(String payloadType, long latencyMillis);

    /**
     * Moves evaluation to the new URL after a switch, so samples from the old URL are not judged
     * against the new one.
     */
    void handleCdnSwitchedEvent(final ContentUrl newContentUrl);

    /**
     * Evaluate current video quality
     * @param fullQueue Indicates the queue is full
     * @param timeStamp time of the buffer fullness change
     */
    void handleBufferFullnessChangedEvent(boolean fullQueue, long timeStamp);

    /**
     * @return Diagnostic information of QoeEvaluator
     */
    @Nonnull
    QoeDiagnosticInfo getQoeDiagnosticInfo();
}
