/*
 * Parses each SYE notification's data string as JSON into a SyeMessage using the shared Jackson
 * mapper. It then drops any message whose filter names a vcid other than the one this handler was
 * built with. A CLOSE_PLAYBACK signal is turned into either onEventEnd or onCompletion on the
 * playback listener proxy, chosen by two EventAdapterConfig flags. Messages that fail to parse,
 * and any other signal, are only logged.
 */
package com.amazon.avod.playback.sye.listeners;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.sye.listeners.SyeMessage.Filter;
import com.amazon.avod.playback.sye.listeners.SyeMessage.Signal;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;
import com.valvovik.sye.syeClient.playerListeners.INotificationListener;

import java.io.IOException;

/**
 * Message handling class used to handle messages sent from SYE about playback
 */
public class NotificationHandler implements INotificationListener {

    public final ObjectMapper mObjectMapper;
    public final PlaybackListenerProxy mListenerProxy;
    public final String mVcid;
    public final EventAdapterConfig mConfig;

    public NotificationHandler(final PlaybackListenerProxy listenerProxy, final String vcid,
            final EventAdapterConfig config) {
        // The mapper is taken from the static JacksonCache rather than passed in; the null check
        // makes construction fail if that shared instance is missing.
        this.mObjectMapper = checkNotNull(JacksonCache.OBJECT_MAPPER, "objectMapper");
        this.mListenerProxy = checkNotNull(listenerProxy, "listenerProxy");
        this.mVcid = checkNotNull(vcid, "vcid");
        this.mConfig = checkNotNull(config, "config");
    }

    @Override
    public void onNotificationMessage(final ISyeNotificationMessage notificationMessage) {
        checkNotNull(notificationMessage, "notificationMessage");

        final String messageString = notificationMessage.getData();
        final SyeMessage syeMessage;
        try {
            // The whole notification payload is deserialized at once, so an IOException means none
            // of the message is used.
            syeMessage = mObjectMapper.readValue(messageString, SyeMessage.class);
        } catch (IOException e) {
            // On a parse failure the raw data and error text are logged and the method returns, so
            // a malformed notification never reaches the listener proxy.
            DLog.warnf("Failed to handle notification: %s with error %s", messageString, e.getMessage());
            return;
        }

        final Signal signal = syeMessage.mSignal;
        final Optional<Filter> filterOptional = syeMessage.mFilterOptional;

        // A message with no filter, or with a filter that carries no vcid, applies to this
        // handler; only a present vcid that differs from mVcid causes an early return.
        if (filterOptional.isPresent()) {
            final Filter filter = filterOptional.get();

            // If we have an incoming vcid, and its not the vcid for this notification just jump out
            if (filter.mVcid.isPresent() && !filter.mVcid.get().equals(mVcid)) {
                return;
            }
        }

        switch (signal) {
            case CLOSE_PLAYBACK:
                // The close-player flag is checked before the static-manifest flag, so when both
                // are set the first branch's log is written; either flag reports onEventEnd
                // instead of onCompletion.
                if (mConfig.shouldJitterClosePlayerSignal()) {
                    DLog.warnf("Jittering playback completed based on close player signal");
                    mListenerProxy.onEventEnd();
                } else if (mConfig.shouldJitterStaticManifestEnd()) {
                    DLog.warnf("Jittering playback completed based on last frame in static live manifest");
                    mListenerProxy.onEventEnd();
                } else {
                    mListenerProxy.onCompletion();
                }
                break;
            // Any signal other than CLOSE_PLAYBACK is logged together with its raw message text
            // and otherwise ignored.
            default:
                DLog.warnf("This command is new and not handled %s", new String(messageString));
                break;
        }
    }
}
