package com.amazon.avod.util;

import android.util.Log;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Weak mode handling of throwables: registered listeners are informed and the
 * throwable is reported through the log instead of being thrown.
 */
public class Throwables2 {
    /** Listeners of an weak crash */
    public static final Set<WeakCrashListener> LISTENERS = Collections.synchronizedSet(new HashSet<WeakCrashListener>());

    /**
     * Listen for weak mode crashes.
     */
    public interface WeakCrashListener {
        /**
         * Called on the reporting thread before anything is logged, for wtf and non-wtf reports
         * alike, and whether or not tracing is enabled.
         */
        void onWeakCrash(String tag, String message, Throwable throwable);
    }

    /**
     * Reports a Throwable as a wtf under the default tag.
     * All Listeners will be informed of the exception too.
     *
     * @param throwable
     *            The source throwable to be reported
     */
    public static void propagateIfWeakMode(final Throwable throwable) {
        // Never rethrows: both overloads report and return normally. The message passed on may be
        // null, since Throwable.getMessage() can return null.
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(true, "AmazonVideo.wtf", throwable.getMessage(), throwable);
    }

    /**
     * Reports a Throwable as a wtf under the given tag.
     * All Listeners will be informed of the exception too.
     *
     * @param tag
     *            The tag used to identify the source of the failure
     * @param throwable
     *            The source throwable to be reported
     */
    public static void propagateIfWeakMode(final String tag, final Throwable throwable) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(true, tag, throwable.getMessage(), throwable);
    }

    /**
     * The method to handle something failed with a Throwable. It callbacks all
     * listeners with the throwable and then logs it.
     *
     * @param wtf
     *            - if true, the error reporting will use wtf, otherwise as
     *            error
     * @param tag
     *            The tag used to identify the source of the failure
     * @param message
     *            The message to display along with the error
     * @param throwable
     *            The throwable to callback the listeners and handle
     */
    public static void propagateIfWeakModeInternal(final boolean wtf, final String tag,
            final String message, final Throwable throwable) {

        // Listeners run first. One that throws stops the remaining listeners and the logging
        // below, and its exception reaches the caller.
        for (final WeakCrashListener listener : LISTENERS) {
            listener.onWeakCrash(tag, message, throwable);
        }

        // With wtf set, nothing is logged unless DLog.sTracingEnabled. The non-wtf path always
        // goes to DLog.exceptionf.
        if (wtf) {
            // wtf reporting only happens while tracing is enabled
            if (DLog.sTracingEnabled) {
                DLog.sOutputChannel.print(Log.ERROR, tag, DLog.makeText("WTF EXCEPTION : ", message), throwable);
                Log.wtf(tag, message, throwable);
            }
        } else {
            DLog.exceptionf(throwable, tag, message);
        }
    }
}
