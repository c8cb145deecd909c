/*
 * Turns Sye player events delivered over a Guava EventBus into AloysiusErrorEvent records and
 * appends them to the media event queue inherited from AloysiusErrorEventReporter. Each of the
 * four subscriber methods fills the same builder fields: a generic and a specific message, the
 * Unreachable type, a fatal flag, the event's consumption id and an empty stack trace. It then
 * builds the event and adds it to mMediaEventQueue. The handlers share no state other than that
 * queue and the fixed list of non-fatal player errors set in the constructor.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.playback.sye.events.SyeErrorEvent;
import com.amazon.avod.playback.sye.events.SyeExitMidStreamEvent;
import com.amazon.avod.playback.sye.events.SyeFallbackMidStreamEvent;
import com.amazon.avod.playback.sye.events.SyeUDPBlockEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SyeAloysiusErrorEventReporter extends AloysiusErrorEventReporter
{
    /**
     * Player errors that are never reported as fatal, whatever the incoming event asks for; after
     * construction it holds only TimeshiftOutOfRange.
     */
    private List<SyePlayerError> nonFatalErrors;

    public SyeAloysiusErrorEventReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                         @Nullable final PlaybackEventTransport eventTransport) {
        // Passes null for the last three base-class arguments, so only the queue and the transport
        // are supplied to the parent.
        super(mediaEventQueue, eventTransport, null, null, null);
        nonFatalErrors = ImmutableList.of(SyePlayerError.TimeshiftOutOfRange);
    }

    /**
     * Runs whenever a SyeErrorEvent is posted to an EventBus this reporter is registered with; the
     * error enum's name becomes the generic message.
     */
    @Subscribe
    public void handleSyeErrorEvent(@Nonnull final SyeErrorEvent syeErrorEvent) {
        final AloysiusErrorEvent.Builder eventBuilder = new AloysiusErrorEvent.Builder();
        eventBuilder.genericMessage(syeErrorEvent.mSyePlayerError.name());
        eventBuilder.specificMessage(syeErrorEvent.mErrorMessage);
        eventBuilder.type(AloysiusErrorEvent.Type.Unreachable);
        // Fatal only when both conditions hold: the error is not in nonFatalErrors and the event
        // requested a fatal report. For example, TimeshiftOutOfRange with mReportFatal true yields
        // false, while any other error with mReportFatal true yields true.
        eventBuilder.fatal(!nonFatalErrors.contains(syeErrorEvent.mSyePlayerError) && syeErrorEvent.mReportFatal);
        eventBuilder.consumptionId(syeErrorEvent.mConsumptionId);
        // Uses an empty array, so no stack frames are reported for any of these events.
        eventBuilder.stackTrace(new StackTraceElement[0]);

        mMediaEventQueue.add(eventBuilder.build());
    }

    @Subscribe
    public void handleSyeExitMidStreamEvent(@Nonnull final SyeExitMidStreamEvent syeExitMidStreamEvent) {
        final AloysiusErrorEvent.Builder eventBuilder = new AloysiusErrorEvent.Builder();
        eventBuilder.genericMessage("sye.cdn_exhausted.dp_exit");
        eventBuilder.specificMessage("Sye Player exits and returns to detail page.");
        eventBuilder.type(AloysiusErrorEvent.Type.Unreachable);
        eventBuilder.fatal(syeExitMidStreamEvent.mReportFatal);
        eventBuilder.consumptionId(syeExitMidStreamEvent.mConsumptionId);
        eventBuilder.stackTrace(new StackTraceElement[0]);

        mMediaEventQueue.add(eventBuilder.build());
    }

    @Subscribe
    public void handleSyeFallbackMidStreamEvent(@Nonnull final SyeFallbackMidStreamEvent syeFallbackMidStreamEvent) {
        final AloysiusErrorEvent.Builder eventBuilder = new AloysiusErrorEvent.Builder();
        eventBuilder.genericMessage("SyeFallbackMidStream");
        // The specific message starts with the name of the error that led to the fallback, so a
        // TimeshiftOutOfRange origin gives "TimeshiftOutOfRange Error isn't handled in timeout.
        // Fallback to normal live player".
        eventBuilder.specificMessage(syeFallbackMidStreamEvent.mOriginalSyePlayerError.name()
                + " Error isn't handled in timeout. Fallback to normal live player");
        eventBuilder.type(AloysiusErrorEvent.Type.Unreachable);
        eventBuilder.fatal(syeFallbackMidStreamEvent.mReportFatal);
        eventBuilder.consumptionId(syeFallbackMidStreamEvent.mConsumptionId);
        eventBuilder.stackTrace(new StackTraceElement[0]);

        mMediaEventQueue.add(eventBuilder.build());
    }

    @Subscribe
    public void handleUDPBlockEvent(@Nonnull final SyeUDPBlockEvent syeUDPBlockEvent) {
        final AloysiusErrorEvent.Builder eventBuilder = new AloysiusErrorEvent.Builder();
        eventBuilder.genericMessage("UDP blocked");
        eventBuilder.specificMessage("UDP blocked detected. Fallback to normal live player");
        eventBuilder.type(AloysiusErrorEvent.Type.Unreachable);
        // A blocked UDP path is always reported as non-fatal, unlike the other handlers, which
        // take the flag from the event.
        eventBuilder.fatal(false);
        eventBuilder.consumptionId(syeUDPBlockEvent.mConsumptionId);
        eventBuilder.stackTrace(new StackTraceElement[0]);

        mMediaEventQueue.add(eventBuilder.build());
    }
}
