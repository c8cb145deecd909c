/*
 * QA hook that decides whether a stale-manifest store is enabled during simulated CDN and origin
 * fail-over. setIntentAction sets the enable flag, registers or unregisters this object on the
 * event bus, and picks two stop flags from the intent action. The subscribed CDN-switch and
 * live-restart handlers later recompute the enable flag from those stop flags. Every write to the
 * three flags happens while mMutex is held.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.qahooks.QATestFeature;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

/** QA hook to simulate different scenario. */
public class QATriggerManifestSimulation implements QATestFeature {
    
    /**
     * Guards the enable flag and both stop flags across the event handlers and setIntentAction.
     */
    public final Object mMutex = new Object();
    public final boolean mIsStaleManifestSimulationEnabled;

    public boolean mShouldEnableManifestStore = false;
    /**
     * Both stop flags start false until setIntentAction assigns them.
     */
    public boolean mShouldStopSimulationCdnFailOver;
    public boolean mShouldStopSimulationOriginFailOver;
    public ContentManagementEventBus mEventBus;

    //Singleton
    public static class SingletonHolder {
        public static QATriggerManifestSimulation INSTANCE;

        private SingletonHolder() {}
    }

    public QATriggerManifestSimulation(final boolean isStaleManifestSimulationEnabled) {
        mIsStaleManifestSimulationEnabled = isStaleManifestSimulationEnabled;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the stale-manifest
     * config value is read once, when that instance is created.
     */
    public static synchronized QATriggerManifestSimulation getInstance() {
        if (SingletonHolder.INSTANCE == null) {
            SingletonHolder.INSTANCE = new QATriggerManifestSimulation(
                    SmoothStreamingPlaybackConfig.INSTANCE.mIsStaleManifestSimulationEnabled.getValue().booleanValue());
        }
        return SingletonHolder.INSTANCE;
    }

    /**
     * On a CDN switch the manifest store stays enabled unless both the CDN and the origin fail-over simulations are
     * stopped.
     */
    @Subscribe
    public void handleCdnSwitchedEvent(final CdnSwitchedEvent event) {
        Preconditions.checkNotNull(event, "event");
        // Traced: after singleCDN both stop flags are true, so the store turns off; after
        // multipleCDN, singleOrigin or multipleOrigin the CDN stop flag is false, so the store
        // turns on.
        synchronized (mMutex) {
            //If we stop simulation, we shouldn't enable manifest store.
            mShouldEnableManifestStore = !mShouldStopSimulationCdnFailOver || !mShouldStopSimulationOriginFailOver;
        }
    }

    @Subscribe
    public void handleLiveStreamingRestartEvent(final LiveStreamingRestartEvent event) {
        Preconditions.checkNotNull(event, "event");
        synchronized (mMutex) {
            // Depends only on the origin stop flag: after multipleOrigin the store turns on, while
            // singleCDN, multipleCDN and singleOrigin turn it off.
            mShouldEnableManifestStore = !mShouldStopSimulationOriginFailOver; 
        }
    }

    public void setIntentAction(final String intentAction, final boolean enableStaleManifestSimulationStatus) {
        synchronized (mMutex) {
            mShouldEnableManifestStore = enableStaleManifestSimulationStatus;
            
            if (mShouldEnableManifestStore) {
                // Without a bus, this call registers nothing, so the subscribed handlers are not
                // attached here.
                if (mEventBus != null) {
                    mEventBus.registerEventBusHandler(this);
                }
                
                // A null action only logs, and both stop flags keep their previous values.
                if (intentAction == null) {
                    DLog.logf("QA Hook mShouldEnableManifestStore set to %s", "true");
                } else {
                    switch(intentAction) {
                        case "singleCDN": {
                            DLog.logf("Single CDN switched. QATriggerManifestSimulation %s stale manifest",
                                    "enable");
                            mShouldStopSimulationCdnFailOver = true;
                            mShouldStopSimulationOriginFailOver = true;
                            break;
                        }
                        case "multipleCDN": {
                            DLog.logf("Multiple CDN switched. QATriggerManifestSimulation %s stale manifest",
                                    "enable");
                            mShouldStopSimulationCdnFailOver = false;
                            mShouldStopSimulationOriginFailOver = true;
                            break;
                        }
                        case "singleOrigin": {
                            DLog.logf("Single origin switched. QATriggerManifestSimulation %s stale manifest",
                                    "enable");
                            mShouldStopSimulationCdnFailOver = false;
                            mShouldStopSimulationOriginFailOver = true;
                            break;
                        }
                        case "multipleOrigin": {
                            DLog.logf("Multiple origin switched. QATriggerManifestSimulation %s stale manifest",
                                    "enable");
                            mShouldStopSimulationCdnFailOver = false;
                            mShouldStopSimulationOriginFailOver = false;
                            break;
                        }
                        // An unknown action is logged as an error and leaves the stop flags
                        // unchanged, but the store stays enabled.
                        default: {
                            DLog.errorf("Unsupported intent action: %s", intentAction);
                        }
                    }
                }
            } else {
                if (mEventBus != null) {
                    mEventBus.unregisterEventBusHandler(this);
                }
                // Disabling also sets both stop flags, so any event that still arrives recomputes
                // the enable flag as false.
                mShouldStopSimulationCdnFailOver = true;
                mShouldStopSimulationOriginFailOver = true;
            }
        }
    }
}
