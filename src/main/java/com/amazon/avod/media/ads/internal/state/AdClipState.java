/*
 * Plays one clip of the current break per visit. On entry it picks the break's next unplayed clip,
 * builds its presentation and makes it the context's current clip. It then reports the clip's
 * start, switches the diagnostics overlay to the clip's controller, announces the clip's player
 * and fires PrepareClipTrigger. If there is no clip or the presentation can't be made, it fires
 * NO_MORE_ADS instead. Exit undoes this: it restores the overlay, unsets the player, sends a VAST
 * completion or close event and the end metrics, then releases the presentation, marks the clip
 * played and clears it.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdClipVideoPlayerSetEvent;
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticEvent;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * The playback state in which an ad clip plays.
 */
public class AdClipState extends AdEnabledPlaybackState {

    /**
     * Switches the diagnostics overlay between the primary player's controller and a clip's
     * controller.
     */
    public final DiagnosticsOverlayToggler mDiagnosticsToggler;
    public final AdEventTransport mAdEventTransport;
    public final PlaybackMediaEventReporters mPlaybackMediaEventReporters;

    public AdClipState(final AdPlaybackStateMachineContext context,
                       final DiagnosticsOverlayToggler diagnosticsToggler,
                       final AdEventTransport adEventTransport,
                       final PlaybackMediaEventReporters playbackMediaEventReporters) {
        super(AdEnabledPlayerStateType.AD_CLIP, context);
        mDiagnosticsToggler = diagnosticsToggler;
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // A null result ends the clip sequence with NO_MORE_ADS instead of preparing anything.
        final AdManagerBasedAdClip adClip = CastUtils.castTo(mContext.mCurrentBreak.findNextUnplayedClip(),
                AdManagerBasedAdClip.class);
        if (adClip == null) {
            doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.NO_MORE_ADS));
            return;
        }
        
        boolean presentationCreated;
        // Any exception while building the presentation, including one thrown while reading the
        // session ids, is logged and treated the same as createPresentation returning false.
        try {
            final String userWatchSessionId = mContext.getPrimaryEventReporter().getUserWatchSessionId();
            final String consumptionTypeId = mContext.getPlaybackSessionContext().getContentSession().getConsumptionId();
            presentationCreated = adClip.createPresentation(userWatchSessionId, consumptionTypeId, mPlaybackMediaEventReporters);
        } catch (final Exception ex) {
            DLog.exceptionf(ex, "Error creating presentation for clip.");
            presentationCreated = false;
        }
        
        // On failure the clip is never made current, so exit has nothing to tear down for it.
        if (!presentationCreated) {
            doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
            return;
        }

        // From here on this is the context's current clip; the buffer listener reads it for its
        // timeout calculation and its error triggers.
        mContext.setCurrentAdClip(adClip);

        final MetricsBuilder adClipBeginEvent = new MetricsBuilder();
        adClipBeginEvent.adId = adClip.getAdId();
        adClipBeginEvent.eventType = "AdEvent";
        adClipBeginEvent.eventSubtype = "AdClipBegin";

        final PlaybackEventReporter primaryPlaybackEventReporter = mContext.getPrimaryEventReporter();
        // For example, ad id x with a 15000 ms duration gives AdClipId: x, AdClipDurationInMS:
        // 15000.
        final String adClipInformation = String.format(Locale.US,
                "AdClipId: %s, AdClipDurationInMS: %d",
                adClip.getAdId(),
                adClip.getDuration().getTotalMilliseconds());

        primaryPlaybackEventReporter.reportMetric(adClipBeginEvent);
        primaryPlaybackEventReporter.reportMetric("AdEvent", "AdClipInformation", null, adClipInformation, null);
        DLog.logf("AdClipInformation: %s", adClipInformation);

        final DiagnosticsController primaryController = mContext.mPrimaryDiagnosticsController;
        final DiagnosticsController adClipController = adClip.mPresentation.getDiagnosticsController();
        // The overlay moves from the primary controller to this clip's controller; exit calls
        // toggle with the arguments swapped.
        mDiagnosticsToggler.toggle(primaryController, adClipController);

        final AdClipVideoPlayerSetEvent adClipVideoPlayerSetEvent = new AdClipVideoPlayerSetEvent(adClip.getPlayer());
        mAdEventTransport.postEvent(adClipVideoPlayerSetEvent);

        // Preparation continues in the state this trigger leads to, and the trigger carries the
        // clip.
        doTrigger(new PrepareClipTrigger(adClip));
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        final AdManagerBasedAdClip adClip = mContext.mCurrentAdClip;
        // A null current clip, as after a failed entry, skips all teardown.
        if (adClip != null) {
            final DiagnosticsController primaryController = mContext.mPrimaryDiagnosticsController;
            final DiagnosticsController adClipController = adClip.mPresentation.getDiagnosticsController();
            mDiagnosticsToggler.toggle(adClipController, primaryController);

            final AdClipVideoPlayerUnsetEvent adClipVideoPlayerUnsetEvent = new AdClipVideoPlayerUnsetEvent(adClip.getPlayer());
            mAdEventTransport.postEvent(adClipVideoPlayerUnsetEvent);
            
            // Only COMPLETED sends the VAST completion and only SHUTDOWN sends close; a null
            // trigger or any other type sends neither.
            if (trigger != null) {
                if (trigger.getType() == StandardPlayerTriggerType.COMPLETED) {
                    adClip.sendCompleteEvent(mContext.getOfferType());
                } else if (trigger.getType() == StandardPlayerTriggerType.SHUTDOWN) {
                    final String offerType = mContext.getOfferType();
                    adClip.sendEvent(VastTrackingEventType.close, offerType);
                }
            }

            final MetricsBuilder adClipBeginEvent = new MetricsBuilder();
            adClipBeginEvent.adId = adClip.getAdId();
            adClipBeginEvent.eventType = "AdEvent";
            adClipBeginEvent.eventSubtype = "AdClipEnd";

            mContext.getPrimaryEventReporter().reportMetric(adClipBeginEvent);

            // A discrete diagnostics event marks the clip end alongside the metric above.
            mPlaybackMediaEventReporters.getDiagnosticsReporter().handleDiagnosticsEvent(
                    new AloysiusDiagnosticEvent(
                            "AdClipEnd",
                            String.format(Locale.US,"AdId: %s", adClip.getAdId()),
                            AloysiusDiagnosticsState.Discrete));

            // Released last, after its diagnostics controller and player were used above; the clip
            // is then flagged played and dropped from the context.
            adClip.releasePresentation();
            adClip.mIsPlayed = true;
            mContext.setCurrentAdClip(null);
        }
    }
}
