/*
 * Turns download-right use into Licensing events for the EventManager. The constructor fills a
 * RightsEventModelFactory with a default policy for consumption and a ReleaseRightsPolicy wired to
 * the listener proxy. It then registers the factory for the Licensing type, unless a caller in the
 * package opts out. consumeDownloadRight builds a JSON payload and an account and profile TokenKey
 * from the download's session context, then queues a single event. Listeners added to
 * mReleaseRightsListenerProxy belong to this instance and are shared by everyone who uses it.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.userdownload.PVDownloadSessionContext;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Reports the use and release of download rights to the rights service. The requests are
 * licensing events, queued and sent in order through the {@link EventManager}.
 */
public class RightsManager {
    /**
     * This value is given to ReleaseRightsPolicy as its retry limit.
     */
    private static final int MAX_RETRY_COUNT = 3;

    public final EventManager mEventManager;
    public final ServiceSessionManager mServiceSessionManager;
    public final Identity mIdentity;
    /** Told when a release or bulk release request has succeeded. */
    public final ReleaseRightsListenerProxy mReleaseRightsListenerProxy = new ReleaseRightsListenerProxy();
    /**
     * Holds the policies and the initialisation latch set in the constructor. This factory is the
     * object registered for Licensing events.
     */
    public final RightsEventModelFactory mEventModelFactory = new RightsEventModelFactory();

    /**
     * Told when a release of rights has succeeded, so that downloads refused for want of rights
     * can be tried again.
     */
    public interface ReleaseRightsEventCompletionListener {
        void onReleaseRightsEventCompletion();
    }

    /**
     * Passes a release completion on to every listener added.
     */
    public static class ReleaseRightsListenerProxy extends SetListenerProxy<ReleaseRightsEventCompletionListener>
            implements ReleaseRightsEventCompletionListener {
        @Override
        public void onReleaseRightsEventCompletion() {
            // Calls each listener in the iteration order of the inherited set. A listener that
            // throws stops the ones after it and passes the exception to the caller.
            for (final ReleaseRightsEventCompletionListener listener : mListeners) {
                listener.onReleaseRightsEventCompletion();
            }
        }
    }

    public static class SingletonHolder {
        /**
         * Built on the first use of this holder from the other holders' instances, so those must
         * already be usable at that point. This instance registers the event type.
         */
        public static final RightsManager INSTANCE = new RightsManager(EventManager.Holder.sInstance,
                ServiceSessionManager.SingletonHolder.sInstance, Identity.SingletonHolder.sInstance);

        private SingletonHolder() {
        }
    }

    /**
     * Registers the licensing events with the event manager: content consumption with the default
     * policy, release and bulk release with one that tells {@link #mReleaseRightsListenerProxy}.
     */
    public RightsManager(@Nonnull final EventManager eventManager,
            @Nonnull final ServiceSessionManager serviceSessionManager, @Nonnull final Identity identity) {
        // Public construction always registers the Licensing event type.
        this(eventManager, serviceSessionManager, identity, true);
    }

    /**
     * This constructor is package-private so that only code in this package, such as
     * NoOpRightsManager, can skip registration.
     */
    RightsManager(@Nonnull final EventManager eventManager, @Nonnull final ServiceSessionManager serviceSessionManager,
            @Nonnull final Identity identity, final boolean registerEventTypes) {
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mServiceSessionManager = Preconditions.checkNotNull(serviceSessionManager, "serviceSessionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        // Both policies are set before the factory is registered below, so the event manager never
        // sees it half-filled.
        mEventModelFactory.mConsumeContentPolicy = new DefaultEventPolicy();
        mEventModelFactory.mReleaseRightsPolicy = new ReleaseRightsPolicy(mReleaseRightsListenerProxy, MAX_RETRY_COUNT);
        // The latch is started with a one-second limit and completed at once in the constructor,
        // so nothing in this class holds it open.
        mEventModelFactory.mInitializationLatch.start(1, TimeUnit.SECONDS);
        mEventModelFactory.mInitializationLatch.complete();
        if (registerEventTypes) {
            eventManager.registerEventType(ClientEventType.Licensing, mEventModelFactory);
        }
    }

    /**
     * Reports that a downloaded title was played, which uses up one of its download rights.
     *
     * @param asin the title played
     * @param playbackSessionContext the playback session context of the download, naming its
     * account and profile
     */
    public void consumeDownloadRight(@Nonnull final String asin, @Nonnull final Map<String, String> playbackSessionContext) {
        // The checks fail fast, before anything is logged or queued.
        Preconditions.checkNotNull(asin, "asin");
        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        DLog.logf("DWNLD Reporting right consumption for titleId %s", asin);
        // ImmutableMap.of rejects null values, but all four here are non-null. The consumption
        // time is wall-clock epoch milliseconds taken at the call, sent as a string.
        final ImmutableMap<String, String> consumptionData = ImmutableMap.of(
                "asin", asin,
                "version", "1",
                "consumptionType", "DOWNLOAD",
                "contentConsumptionTime", String.valueOf(System.currentTimeMillis()));
        // The account and profile ids come from the download's own session context map and form
        // the TokenKey passed with the event.
        final PVDownloadSessionContext sessionContext = PVDownloadSessionContext.fromMap(playbackSessionContext);
        final TokenKey tokenKey = new TokenKey(sessionContext.mAccountDirectedId, sessionContext.mProfileDirectedId);
        // The call only queues the event, so the method returns before the service sees it. The
        // event has High priority, the current service session id, the asin outside the payload,
        // and the JSON-encoded consumption map.
        mEventManager.processEventAsync(new BaseEventData(ClientEventType.Licensing, "Consume",
                mServiceSessionManager.getSessionId(), EventPriority.High, asin,
                JSONUtils.getMapAsJsonString(consumptionData), tokenKey));
    }
}
