package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkState;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Posts network state change or network category change to the Media Event Queue.
 */
public class AloysiusNetworkReporter extends ConnectionChangeListener implements MediaEventProducer {

    private final MediaEventQueue mMediaEventQueue;
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Read in initialize; until then it is false, so events built before that use the V2 class.
     */
    private boolean mIsOldNetworkMediaEventSerializationEnabled;

    /**
     * Media event describing the network state.
     */
    public static class NetworkMediaEvent implements MediaEvent {

        // Whether the network is connected/disconnected.
        public final boolean mConnected;
        // An entity which captures various categories of network
        public final NetworkCategory mNetworkCategory;
        // Whether this network has exclusive access.
        public final boolean mActive;

        /**
         * Network categories.
         */
        public static class NetworkCategory {
            /**
             * Enum representing categories of network connectivity.
             */
            public enum Type {
                WiFi,
                Cellular,
                Ethernet,
                Unknown
            }

            private final Type mType;

            /**
             * Constructor.
             *
             * @param type {@link Type} network category.
             */
            public NetworkCategory(@Nonnull final Type type) {
                // A null type is rejected here.
                Objects.requireNonNull(type);
                mType = type;
            }

            /**
             * @return {@link Type} of the network.
             */
            public Type getType() {
                return mType;
            }
        }

        /**
         * Builder to create a {@link NetworkMediaEvent} object.
         */
        public static class Builder {
            /**
             * Builder defaults are false, null and false; an unset category stays null in the
             * event.
             */
            private boolean mConnected;
            private NetworkCategory mNetworkCategory;
            private boolean mActive;

            /**
             * A flag indicating whether this network instance has exclusive access.
             *
             * @param active True if this instance has exclusive access and false otherwise.
             * @return {@link Builder}.
             */
            public Builder active(final boolean active) {
                mActive = active;
                return this;
            }

            /**
             * Builds and returns an instance of {@link MediaEvent} based on the parameters
             * of the {@link Builder}.
             *
             * @param shouldUseOldSerializationFormat determines whether {@link MediaEvent} object
             *                                        is serialized using the old network media event format.
             * @return the {@link MediaEvent}.
             */
            public MediaEvent build(final boolean shouldUseOldSerializationFormat) {
                // Both classes hold the same fields; V2 only adds the getCategory and isActive
                // getters.
                if (shouldUseOldSerializationFormat) {
                    return new NetworkMediaEvent(this);
                } else {
                    return new NetworkMediaEventV2(this);
                }
            }

            /**
             * Indicates whether the network is connected or not.
             *
             * @param connected True if connected false if not connected.
             * @return {@link Builder}.
             */
            public Builder connected(final boolean connected) {
                mConnected = connected;
                return this;
            }

            /**
             * Network category.
             *
             * @param networkCategory {@link NetworkCategory}.
             * @return {@link Builder}.
             */
            public Builder networkCategory(@Nonnull final NetworkCategory networkCategory) {
                Preconditions.checkNotNull(networkCategory, "networkCategory");
                mNetworkCategory = networkCategory;
                return this;
            }
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Network;
        }

        /**
         * Used for serialization of the member variable.
         *
         * @return whether the network is connected or not.
         */
        public boolean isConnected() {
            return mConnected;
        }

        /**
         * Constructor.
         *
         * @param builder {@link Builder}.
         */
        private NetworkMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mConnected = builder.mConnected;
            mNetworkCategory = builder.mNetworkCategory;
            mActive = builder.mActive;
        }

    }

    /**
     * V2 format of {@link NetworkMediaEvent} that also exposes the category and active flag.
     */
    public static class NetworkMediaEventV2 extends NetworkMediaEvent implements MediaEvent {

        /**
         * Nothing here calls these getters; they are the members the V2 format adds.
         */
        @SuppressWarnings("unused")
        public NetworkCategory getCategory() {
            return mNetworkCategory;
        }

        @SuppressWarnings("unused")
        public boolean isActive() {
            return mActive;
        }

        /**
         * Constructor.
         *
         * @param builder {@link Builder}.
         */
        private NetworkMediaEventV2(@Nonnull final NetworkMediaEvent.Builder builder) {
            // All field copying happens in the parent constructor.
            super(builder);
        }
    }

    /**
     * Constructor.
     *
     * @param mediaEventQueue {@link MediaEventQueue} on which network state change events are posted.
     * @param networkConnectionManager An instance of the network connection manager.
     */
    public AloysiusNetworkReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                   @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    @Override
    public void initialize() {
        // The format flag is read once per initialize, so later config changes apply only after
        // the next initialize.
        mNetworkConnectionManager.registerListener(this);
        mIsOldNetworkMediaEventSerializationEnabled = AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG
                .mOldNetworkMediaEventSerialization.getValue().booleanValue();
    }

    @Override
    public void terminate() {
        mNetworkConnectionManager.unregisterListener(this);
    }

    @Override
    public void onConnectionChange(final DetailedNetworkInfo oldNetworkInfo, final DetailedNetworkInfo newNetworkInfo) {
        // Only NO_ACCESS counts as disconnected; every other state reports connected.
        final boolean newConnected = newNetworkInfo.mNetworkState != NetworkState.NO_ACCESS;
        addEventToQueue(newConnected, newNetworkInfo.mNetworkType);
    }

    @Override
    public void produce() {
        // This path takes connectivity from hasDataConnection, while onConnectionChange uses the
        // network state, so the two may disagree.
        final boolean connected = mNetworkConnectionManager.hasDataConnection();
        final DetailedNetworkInfo cachedNetworkInfo = mNetworkConnectionManager.getCachedNetworkInfo();
        // The cached info must be non-null, since its network type is read directly.
        addEventToQueue(connected, cachedNetworkInfo.mNetworkType);
    }

    private void addEventToQueue(final boolean connected, final NetworkType networkType) {
        // A null network type fails here before anything is queued.
        Preconditions.checkNotNull(networkType, "networkType");
        mMediaEventQueue.add(createMediaEvent(connected, networkType));
    }

    /**
     * Create media event to be added to media event queue based on type of network.
     * @param connected true if connected, false otherwise
     * @param networkType type of {@code NetworkType}
     * @return media event
     */
    private MediaEvent createMediaEvent(final boolean connected, final NetworkType networkType) {
        Preconditions.checkNotNull(networkType, "networkType");

        NetworkMediaEvent.NetworkCategory.Type networkCategoryType;
        // ETHERNET maps to Ethernet, WIFI to WiFi and WAN to Cellular; any other type, including
        // ones added later, maps to Unknown.
        if (networkType == NetworkType.ETHERNET) {
            networkCategoryType = NetworkMediaEvent.NetworkCategory.Type.Ethernet;
        } else if (networkType == NetworkType.WIFI) {
            networkCategoryType = NetworkMediaEvent.NetworkCategory.Type.WiFi;
        } else if (networkType == NetworkType.WAN) {
            networkCategoryType = NetworkMediaEvent.NetworkCategory.Type.Cellular;
        } else {
            networkCategoryType = NetworkMediaEvent.NetworkCategory.Type.Unknown;
        }
        NetworkMediaEvent.NetworkCategory networkCategory = new NetworkMediaEvent.NetworkCategory(networkCategoryType);

        return new NetworkMediaEvent.Builder()
                .connected(connected)
                .networkCategory(networkCategory)
                .active(true)
                .build(mIsOldNetworkMediaEventSerializationEnabled);
    }
}
