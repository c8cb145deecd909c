/*
 * Holds the heartbeat period, the timer fields and a task that asks the singleton
 * CustomerSessionManager to check the current session for expiry each time it runs; getInstance
 * returns one shared manager.
 */
package com.amazon.avod.customersession;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Manager object to control a timer for the CustomerSession heartbeats.
 */
public class HeartbeatManager {
    /**
     * 58 seconds in milliseconds, which is 58000.
     */
    public static final long HEARTBEAT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(58L);
    public Timer mHeartbeatTimer;
    public boolean mIsHeartbeatRunning = false;

    public static class HeartbeatTimerTask extends TimerTask {
        public final CustomerSessionManager mCustomerSessionManager;

        public HeartbeatTimerTask() {
            // The manager is captured once at construction, so every run of the task checks that
            // same instance.
            mCustomerSessionManager = CustomerSessionManager.SingletonHolder.INSTANCE;
        }

        @Override
        public void run() {
            // Inspect the current customer session for expiry.
            mCustomerSessionManager.checkSessionStatus();
        }
    }

    public static HeartbeatManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static final class SingletonHolder {
        public static final HeartbeatManager INSTANCE = new HeartbeatManager();
    }
}
