package com.amazon.avod.connectivity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Performs checks on network availability, network access, network type, and signal strength if
 * wireless, and notifies registered {@link ConnectivityChangeListener}s of connection changes.
 *
 * <h2>{@link #getCachedNetworkInfo()}</h2>
 * Returns the last cached state of the device connectivity. This cache is initialized with
 * {@link NetworkState#NO_ACCESS} and refreshed in the background once its TTL has passed, on
 * CONNECTIVITY_ACTION broadcasts and on {@link #getNetworkInfoSync()} calls.
 *
 * <h2>{@link #getNetworkInfoSync()}</h2>
 * Synchronously refreshes the network information and returns it.
 *
 * <h2>{@link #refreshNetworkInfoAsync()}</h2>
 * Refreshes the cached network information in the background.
 *
 * <h2>{@link ConnectivityChangeListener}</h2>
 * Listeners can be added/removed at any time; they are notified whenever a refresh finds that the
 * network state has changed.
 *
 * <h2>Signal strength sampling</h2>
 * {@link #getSignalStrength()} provides the Wi-Fi signal level (0 - 4) sampled at that time, or -1
 * if no Wi-Fi connection info is available.
 */
public class NetworkConnectionManager {

    /**
     * Default value to {@link ConnectionChangeListener#onConnectionChange(DetailedNetworkInfo,
     * DetailedNetworkInfo)} event.
     */
    public static final DetailedNetworkInfo DEFAULT_NETWORK_INFO =
            new DetailedNetworkInfo(NetworkType.NO_CONNECTION, MobileNetworkClass.NONE,
                    NetworkState.NO_ACCESS, null);

    /**
     * Gates getConnectionType, getNetworkInfoSync and refreshNetworkInfoAsync.
     * getCachedNetworkInfo and the signal-strength methods do not check it.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * With the default constructor each executor has a single thread. Queued refreshes then run
     * one after another, and all listener events share one thread.
     */
    public final ExecutorService mRefreshExecutor;
    public final ExecutorService mEventExecutor;

    /**
     * All registered listeners. Guarded by itself; listeners are notified while it is held.
     */
    public final Set<ConnectivityChangeListener> mListeners = new HashSet<>();

    /**
     * Handler on which listener notifications are posted.
     */
    public Handler mHandler;

    /**
     * Max-allowed TTL for {@link #mCachedNetworkInfo} to determine if an async refresh is requested
     * within {@link #getCachedNetworkInfo()}.
     */
    public long mNetworkInfoTtlMillis;

    /**
     * Refreshes the {@link #mCachedNetworkInfo} broadcasting a {@link NotifyListenersRunnable} if the
     * state has transitioned.
     */
    public final Runnable mRefreshRunnable = this::refreshFromConnectivityManager;

    /**
     * Used to query the active network and the mobile network info.
     */
    public ConnectivityManager mConnectivityManager;

    /**
     * Used to retrieve the SIM state and the mobile network class.
     */
    public TelephonyManager mTelephonyManager;

    /**
     * Signal strength retrieval.
     */
    public WifiManager mWifiManager;

    /**
     * Config used to receive WAN support detection; once it has been determined that a device
     * supports WAN the value is persisted as true.
     */
    @Nonnull
    public final NetworkConnectionManagerConfig mConfig;

    /**
     * Thread-safe object used to lock {@link #mCachedNetworkInfo}.
     */
    public final Object mNetworkStateRefreshLock = new Object();

    /**
     * Thread-safe cached values maintained with broadcasts and syncs only.
     */
    public volatile CachedNetworkInfo mCachedNetworkInfo = new CachedNetworkInfo(DEFAULT_NETWORK_INFO);

    /**
     * Constructor.
     */
    public NetworkConnectionManager() {
        // Threads may expire when idle, so an unused manager holds no threads.
        this(NetworkConnectionManagerConfig.getInstance(),
                ExecutorBuilder.newBuilder(NetworkConnectionManager.class.getSimpleName() + "-Refresh")
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry()
                        .build(),
                ExecutorBuilder.newBuilder(NetworkConnectionManager.class.getSimpleName() + "-Event")
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry()
                        .build());
    }

    protected NetworkConnectionManager(@Nonnull final NetworkConnectionManagerConfig config,
                                    @Nonnull final ExecutorService refreshExecutor,
                                    @Nonnull final ExecutorService eventExecutor) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mRefreshExecutor = Preconditions.checkNotNull(refreshExecutor, "refreshExecutor");
        mEventExecutor = Preconditions.checkNotNull(eventExecutor, "eventExecutor");
    }

    /**
     * Returns true if this device has been detected to support WAN, based on the SIM state, the
     * availability of {@link ConnectivityManager#TYPE_MOBILE} network info or a cached WAN
     * connection. A positive result is persisted.
     */
    public boolean canDeviceSupportWAN() {
        boolean supportsWAN;
        // A positive result is persisted and skips every check below. A negative one is never
        // stored, so detection repeats on each call until it succeeds.
        if (mConfig.mHasWANSupportBeenDetected.getValue()) {
            supportsWAN = true;
        } else {
            // Any of these SIM states counts as WAN support, even when the SIM is locked or not
            // yet usable.
            final int simState = mTelephonyManager.getSimState();
            supportsWAN = simState == TelephonyManager.SIM_STATE_READY
                    || simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED
                    || simState == TelephonyManager.SIM_STATE_PIN_REQUIRED
                    || simState == TelephonyManager.SIM_STATE_PUK_REQUIRED
                    || mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                    || getCachedNetworkInfo().mNetworkType == NetworkType.WAN;
            if (supportsWAN) {
                mConfig.mHasWANSupportBeenDetected.updateValue(true);
            }
        }
        return supportsWAN;
    }

    /**
     * Returns the cached network info, requesting a background refresh if it is older than the TTL.
     */
    public DetailedNetworkInfo getCachedNetworkInfo() {
        // The volatile is read once, so the TTL check and the returned info come from the same
        // snapshot.
        final CachedNetworkInfo networkInfo = mCachedNetworkInfo;
        Objects.requireNonNull(networkInfo);
        final long timeElapsedSinceLastQuery = SystemClock.elapsedRealtime() - networkInfo.lastUpdateInRealtimeMillis;
        final long ttl = mNetworkInfoTtlMillis;
        // getAndSet lets only the first caller past the TTL queue a refresh for this snapshot.
        // Example: TTL 5000 ms, snapshot at 10000 ms. A call at 15001 ms queues one refresh, and
        // later calls return the old info until the new snapshot, with its fresh flag, replaces
        // it.
        if (timeElapsedSinceLastQuery > ttl && !networkInfo.updateRequested.getAndSet(true)) {
            mRefreshExecutor.execute(mRefreshRunnable);
        }

        // Return the old value instead. This may be good enough and at minimum definitely sensical.
        return networkInfo.info;
    }

    /**
     * Returns the connection type in the form of "WIFI", "WIFI-Metered" or "MOBILE-3G", or null if
     * there is no active network.
     */
    public String getConnectionType() {
        mInitializationLatch.checkInitialized();

        // Null when no network is active.
        final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return null;
        }

        final int activeNetworkType = activeNetwork.getType();
        // Android type name, e.g. "WIFI" or "MOBILE".
        String connectionType = activeNetwork.getTypeName();

        // Here the mobile class comes from TelephonyManager, whereas a refresh derives it from the
        // NetworkInfo subtype.
        if (activeNetworkType == ConnectivityManager.TYPE_MOBILE) {
            final MobileNetworkClass mobileNetworkClass =
                    MobileNetworkClass.getClassByTelephonyManager(mTelephonyManager);
            connectionType = String.format(
                    Locale.US, "%s-%s", connectionType, mobileNetworkClass.shortName);
        } else if (activeNetworkType == ConnectivityManager.TYPE_WIFI &&
                    mConnectivityManager.isActiveNetworkMetered()) {
            connectionType = String.format(Locale.US, "%s-%s", connectionType, "Metered");
        }

        return connectionType;
    }

    /**
     * Returns non-cached network information.
     */
    public DetailedNetworkInfo getNetworkInfoSync() {
        mInitializationLatch.checkInitialized();
        return refreshFromConnectivityManager();
    }

    /**
     * Synchronously reports the Wi-Fi signal level in the range [0,4], 0 indicating
     * the weakest signal and 4 a strong signal, or -1 if no Wi-Fi connection info
     * is available.
     */
    public int getSignalStrength() {
        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        if (wifiInfo == null) {
            return -1;
        }

        // Five levels give results 0 to 4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
    }

    /**
     * Synchronously reports the signal strength in the range [-100 dB, 0 dB] or -1 indicating a non-wifi
     * signal.
     *
     * Wifi or Cellular signal strength is represented as RSSI. RSSI is Received Signal Strength Indicator
     * and is an approximation of how well the device is able to receive signals from the wireless source.
     * For WiFi, Signals are between 0 and -100dBm. The closer the signals are to 0dBm, the better the
     * quality of wireless signal is. The range of values used for RSSI value is different for Wifi and
     * cellular
     *
     * {@link WifiManager#getConnectionInfo()} may return null when the connection is lost.
     */
    public int getSignalStrengthRssi() {
        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        // A network id of -1 means connection info exists but no configured network is associated.
        if (wifiInfo == null || wifiInfo.getNetworkId() == -1) {
            return -1;
        }

        return wifiInfo.getRssi();
    }

    /**
     * Returns whether the cached network info reports full network access.
     */
    @Deprecated
    public boolean hasDataConnection() {
        return getCachedNetworkInfo().hasFullNetworkAccess();
    }

    /**
     * Returns whether the cached network info reports a Wi-Fi network with full network access.
     */
    public boolean hasWifiConnection() {
        return getCachedNetworkInfo().hasWifiConnection();
    }

    /**
     * Returns whether the cached network info reports a WAN network with full network access.
     */
    @Deprecated
    public boolean hasWANConnection() {
        final DetailedNetworkInfo networkInfo = getCachedNetworkInfo();
        return networkInfo.mNetworkType == NetworkType.WAN && networkInfo.hasFullNetworkAccess();
    }

    /**
     * Synchronous refresh of {@link ConnectivityManager#getActiveNetworkInfo()} and updates
     * {@link #mCachedNetworkInfo} and broadcasts if a transition occurred.
     */
    public final DetailedNetworkInfo refreshFromConnectivityManager() {
        DetailedNetworkInfo freshNetworkInfo;
        // No active network yields DEFAULT_NETWORK_INFO.
        final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();

        if (activeNetwork != null) {
            Preconditions.checkNotNull(activeNetwork, "networkInfo");
            final int activeNetworkType = activeNetwork.getType();
            final Map<Integer, NetworkType> networkTypeMap = NetworkType.NETWORK_TYPE_MAP;
            // Types missing from the map become OTHER instead of null.
            final NetworkType networkType = networkTypeMap.containsKey(activeNetworkType)
                    ? networkTypeMap.get(activeNetworkType) : NetworkType.OTHER;
            final MobileNetworkClass mobileNetworkClass =
                    MobileNetworkClass.getClassByNetworkType(activeNetwork.getSubtype());
            // Only CONNECTED counts as full access. Connecting, suspended and similar states
            // become NO_ACCESS, which collapses the type to NO_CONNECTION.
            final NetworkState networkState =
                    activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
                            ? NetworkState.FULL_ACCESS : NetworkState.NO_ACCESS;
            freshNetworkInfo = new DetailedNetworkInfo(networkType, mobileNetworkClass, networkState,
                    activeNetwork.getExtraInfo());
        } else {
            freshNetworkInfo = DEFAULT_NETWORK_INFO;
        }

        // Built outside the lock with the current time and a cleared request flag, so TTL-driven
        // refreshes can be queued again once it ages.
        final CachedNetworkInfo newNetworkInfoCache = new CachedNetworkInfo(freshNetworkInfo);
        final DetailedNetworkInfo finalFreshNetworkInfo = freshNetworkInfo;

        // Swap and compare happen under one lock. A sync caller and the refresh executor each
        // compare against the snapshot they replaced, so every transition is posted once, in swap
        // order.
        synchronized(mNetworkStateRefreshLock) {
            final CachedNetworkInfo oldCachedNetworkInfo = this.mCachedNetworkInfo;
            this.mCachedNetworkInfo = newNetworkInfoCache;

            // An equal result, e.g. two NO_ACCESS snapshots, posts nothing.
            if (!oldCachedNetworkInfo.info.equals(finalFreshNetworkInfo)) {
                final DetailedNetworkInfo oldNetworkInfo = oldCachedNetworkInfo.info;
                DLog.logf("Network Change: %s --> %s", oldNetworkInfo, finalFreshNetworkInfo);
                // Listeners are notified on mHandler's thread, not on the refresh thread.
                mHandler.post(new NotifyListenersRunnable(oldNetworkInfo, finalFreshNetworkInfo));
            }
        }

        return finalFreshNetworkInfo;
    }

    /**
     * Executes the refresh internally in the background using {@link #mRefreshRunnable}.
     */
    public void refreshNetworkInfoAsync() {
        mInitializationLatch.checkInitialized();
        mRefreshExecutor.execute(mRefreshRunnable);
    }

    /**
     * Register a {@link ConnectionChangeListener} to be notified of connectivity changes. The
     * listener is first initialized with the event executor. The
     * {@link ConnectionChangeListener#onConnectionChange(DetailedNetworkInfo, DetailedNetworkInfo)} callback is
     * triggered when a refresh finds that the network state has transitioned.
     */
    public void registerListener(@Nonnull final ConnectionChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        synchronized(mListeners) {

            // Called under the listener lock before adding. Initialization runs even when the
            // listener is already registered.
            listener.initialize(mEventExecutor);
            // Set semantics: a duplicate registration is only logged, and the listener is still
            // notified once per change.
            if (!mListeners.add(listener)) {
                DLog.warnf("Couldn't re-register listener: %s", listener.getClass().getSimpleName());
            }
        }
    }

    /**
     * Unregister a previously registered {@link ConnectivityChangeListener}.
     */
    public void unregisterListener(@Nonnull final ConnectivityChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Register a {@link ConnectivityChangeListener} to be notified of connectivity changes.
     */
    public void registerListener(@Nonnull final ConnectivityChangeListener listener) {
        // This overload never calls initialize on the listener.
        Preconditions.checkNotNull(listener, "listener");
        synchronized(mListeners) {
            if (!mListeners.add(listener)) {
                DLog.warnf("Couldn't re-register listener: %s", listener.getClass().getSimpleName());
            }
        }
    }

    /**
     * Thread-safe singleton instance holder class.
     */
    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first accessed. Class initialization makes creation
         * happen once across threads.
         */
        public static volatile NetworkConnectionManager sInstance = new NetworkConnectionManager();

        private SingletonHolder() {}
    }

    public static NetworkConnectionManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Requests an asynchronous refresh when a connectivity change is broadcast.
     */
    public class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Other actions delivered to this receiver are ignored.
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            DLog.logf("Received CONNECTIVITY_ACTION intent. Refreshing network info.");

            refreshNetworkInfoAsync();
        }
    }

    /**
     * Notifies all listeners when connection state change transitions are discovered.
     */
    public class NotifyListenersRunnable implements Runnable {

        public final DetailedNetworkInfo mFrom, mTo;

        private NotifyListenersRunnable(@Nonnull final DetailedNetworkInfo networkInfo,
                                        @Nonnull final DetailedNetworkInfo freshNetworkInfo) {
            mFrom = networkInfo;
            mTo = freshNetworkInfo;
        }

        @Override
        public void run() {
            // listeners are notified while holding the lock on the listener set
            final DetailedNetworkInfo from = mFrom;
            final DetailedNetworkInfo to = mTo;

            // Callbacks must not register or unregister listeners. The lock is reentrant, and
            // changing the HashSet mid-iteration throws ConcurrentModificationException. Other
            // threads block on registration until all listeners have run.
            synchronized(mListeners) {
                for (final ConnectivityChangeListener listener : mListeners) {
                    listener.onConnectionChange(from, to);
                }
            }
        }

    }

    /**
     * Used as a wrapper for the internal {@link #mCachedNetworkInfo}.
     */
    public static class CachedNetworkInfo {

        public final DetailedNetworkInfo info;
        public final long lastUpdateInRealtimeMillis;
        /**
         * Each snapshot has its own flag, so replacing the snapshot resets it.
         */
        public final AtomicBoolean updateRequested = new AtomicBoolean(false);

        private CachedNetworkInfo(@Nonnull final DetailedNetworkInfo info) {
            this.info = info;
            // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not
            // affect the TTL.
            lastUpdateInRealtimeMillis = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Config providing some configurability for {@link NetworkConnectionManager}.
     */
    public static class NetworkConnectionManagerConfig extends ConfigBase {

        /**
         * Determines whether this device has been detected to support WAN ({@link
         * ConnectivityManager#TYPE_MOBILE}).
         */
        public final ConfigurationValue<Boolean> mHasWANSupportBeenDetected = newBooleanConfigValue(
                "hasWANSupportBeenDetected",
                false,
                ConfigType.PERSISTENT);

        /**
         * TTL of the cached network info, in milliseconds.
         */
        public final ConfigurationValue<Long> mNetworkInfoTtlMillis = newLongConfigValue(
                "networkConnectionManager_networkInfoTtlMillis",
                TimeUnit.SECONDS.toMillis(5),
                ConfigType.SERVER);

        /**
         * Thread-safe singleton instance holder class.
         */
        public static class SingletonHolder {
            public static final NetworkConnectionManagerConfig INSTANCE =
                    new NetworkConnectionManagerConfig();

            private SingletonHolder() {}
        }

        /**
         * Supplies the config used by the public constructor.
         */
        private static NetworkConnectionManagerConfig getInstance() {
            return NetworkConnectionManagerConfig.SingletonHolder.INSTANCE;
        }

        public NetworkConnectionManagerConfig() {
            super("NetworkConnectionManagerConfig");
        }

    }
}
