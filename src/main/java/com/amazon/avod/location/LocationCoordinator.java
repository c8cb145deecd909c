package com.amazon.avod.location;

import android.location.Location;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;

public class LocationCoordinator {

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public Optional<Location> mMockLocation = Optional.absent();

    public static class SingletonHolder {
        /**
         * Created eagerly when the holder class is first loaded, and starts with no mock location.
         */
        public static volatile LocationCoordinator sInstance = new LocationCoordinator();

        private SingletonHolder() {
        }
    }

    /**
     * @return the mock location when one is set; no device location is tracked here.
     */
    public Optional<Location> getLastLocation() {
        return mMockLocation;
    }
}
