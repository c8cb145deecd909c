package com.amazon.avod.upgrade;

import com.amazon.avod.util.DLog;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * UpgradeManager implementation for applying registered {@link UpgradeAction}s
 * to an object in sequential version order.
 */
public class SequentialUpgradeManager<T> implements UpgradeManager<T> {
    /**
     * Mapping of versions to respective {@link UpgradeAction}, sorted by the version number.
     */
    public final SortedMap<Integer, UpgradeAction<? super T>> mSortedMap = new TreeMap<>();

    /**
     * Registering the same version twice replaces the earlier action.
     */
    public void register(final int version, final UpgradeAction<? super T> upgradeAction) {
        this.mSortedMap.put(version, upgradeAction);
    }


    @Override
    public void upgrade(final T objectToUpgrade, final int fromVersion, final int toVersion) {
        DLog.logf("Upgrading %s from %d to %d", objectToUpgrade, fromVersion, toVersion);

        // Equal versions are rejected as well, so an upgrade to the same version throws instead of
        // doing nothing.
        if (!(fromVersion < toVersion)) {
            throw new IllegalStateException(String.format(Locale.US,
                    "fromVersion(%d) should be less than toVersion(%d)",
                    fromVersion, toVersion));
        }

        // From mSortedMap, extract version actions in range of fromVersion (inclusive) to toVersion (exclusive)
        final SortedMap<Integer, UpgradeAction<? super T>> toApply = mSortedMap.subMap(fromVersion, toVersion);
        // Actions run in ascending version order, from fromVersion inclusive to toVersion
        // exclusive. For example, 2 to 5 runs the actions for 2, 3 and 4. An exception stops the
        // loop and leaves the earlier actions applied.
        for (final UpgradeAction<? super T> action : toApply.values()) {
            DLog.logf("Upgrading %s from %d to %d. Applying action [%s].",
                    objectToUpgrade, fromVersion, toVersion, action);
            action.applyUpgrade(objectToUpgrade);
            DLog.logf("Action [%s] complete.", action);
        }
    }
}
