/*
 * Tells one SIMID clip's creative when the app moves between foreground and background by running
 * appForegrounded or appBackgrounded in the WebView. Process lifecycle events map onto those two
 * calls; events only arrive between start() and stop().
 */
package com.amazon.avod.playback.session.iva.simid;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amazon.avod.playback.session.iva.simid.message.AppForegroundedArgs;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Notifies the creative of app foreground and background changes through {@link AdClipSimidCreativeJSHandler#executeJS}.
 */
public class AdClipSimidPlayerVisibilityObserver extends AdVisibilityLifecycleObserver {

    public final AdClipSimidCreativeJSHandler mAdClipSimidCreativeJSHandler;
    public final String mAdClipSimidId;

    public AdClipSimidPlayerVisibilityObserver(@Nonnull final String adClipSimidId,
                                               @Nonnull AdClipSimidCreativeJSHandler adClipSimidCreativeJSHandler) {
        // Always observes the process lifecycle, whatever owner the base class could accept.
        super(ProcessLifecycleOwner.get());
        mAdClipSimidCreativeJSHandler = adClipSimidCreativeJSHandler;
        mAdClipSimidId = Objects.requireNonNull(adClipSimidId);
    }

    /**
     * Both ON_PAUSE and ON_STOP call allBackground, so a single trip to the background can notify
     * the creative twice; the same holds for ON_START and ON_RESUME on return.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        allBackground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        allForeground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppPaused() {
        allBackground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onAppResumed() {
        allForeground();
    }

    public final void allForeground() {
        DLog.logf("IVA appForegrounded with adClipSimidId - %s and webviewVisible - %s", mAdClipSimidId, Boolean.FALSE);
        Preconditions.checkNotNull(mAdClipSimidId, "adClipSimidId");
        // The clip id goes into single quotes inside the script. The arguments always report the
        // WebView as not visible, which matches the log line above.
        mAdClipSimidCreativeJSHandler.executeJS(String.format("appForegrounded('%s', '%s');", mAdClipSimidId,
                new AppForegroundedArgs(false).toString()));
    }

    public final void allBackground() {
        DLog.logf("IVA appBackgrounded with adClipSimidId - %s", mAdClipSimidId);
        Preconditions.checkNotNull(mAdClipSimidId, "adClipSimidId");
        mAdClipSimidCreativeJSHandler.executeJS(String.format("appBackgrounded('%s');", mAdClipSimidId));
    }
}
