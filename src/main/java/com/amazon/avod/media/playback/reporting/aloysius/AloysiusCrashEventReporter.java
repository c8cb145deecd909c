/*
 * Turns an application crash into a non-content AloysiusErrorEvent on the shared queue.
 * reportCrash is invoked directly, and initialize and terminate do nothing. The event records
 * whether the app was in the foreground, the throwable's message and a stack trace. Whether it is
 * marked fatal comes from a configuration flag read on each call.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.AloysiusReportingExtensionsConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;

import javax.annotation.Nonnull;

public class AloysiusCrashEventReporter implements MediaEventReporter {
    private static final String FOREGROUND = "FG";
    private static final String BACKGROUND = "BG";
    /**
     * For example, a foreground crash yields "APP_CRASH:FG".
     */
    private static final String CRASH_MESSAGE_FORMAT = "APP_CRASH:%s";

    private final MediaEventQueue mMediaEventQueue;

    public AloysiusCrashEventReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mMediaEventQueue = mediaEventQueue;
    }

    @Override
    public void initialize() { }

    @Override
    public void terminate() { }

    public void reportCrash(final boolean isForeground, @Nonnull final Throwable throwable) {
        // A null throwable message becomes an empty string. The cause's stack trace is used when
        // there is a cause, otherwise the throwable's own, and the consumption id is left null.
        mMediaEventQueue.add(new AloysiusErrorEvent.Builder()
                .genericMessage(String.format(Locale.US, CRASH_MESSAGE_FORMAT, isForeground ? FOREGROUND : BACKGROUND))
                .specificMessage(Strings.nullToEmpty(throwable.getMessage()))
                .type(AloysiusErrorEvent.Type.Unknown)
                .fatal(AloysiusReportingExtensionsConfig.InstanceHolder.INSTANCE.mShouldReportREXCrashAsFatal.getValue().booleanValue())
                .stackTrace((throwable.getCause() != null) ? throwable.getCause().getStackTrace() : throwable.getStackTrace())
                .consumptionId(null)
                .build());
    }
}
