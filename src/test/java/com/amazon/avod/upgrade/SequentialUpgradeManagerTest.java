/*
 * Checks that registered upgrade steps run in version order, from the start version up to but not
 * including the target. A range with no step to run is refused.
 */
package com.amazon.avod.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Upgrade steps run in version order, within the range asked for. */
public class SequentialUpgradeManagerTest {
    @Test
    public void runsStepsFromVersionUpToButNotIncludingTarget() {
        final SequentialUpgradeManager<List<Integer>> manager = new SequentialUpgradeManager<>();
        // Steps are registered out of order, and each one adds its own version to the list it is
        // given.
        for (final int version : new int[] {4, 1, 3, 2}) {
            manager.register(version, new UpgradeAction<List<Integer>>() {
                @Override
                public void applyUpgrade(final List<Integer> applied) {
                    applied.add(version);
                }
            });
        }
        final List<Integer> applied = new ArrayList<>();
        final UpgradeManager<List<Integer>> upgradeManager = manager;

        upgradeManager.upgrade(applied, 2, 4);
        assertEquals(List.of(2, 3), applied);

        try {
            // Equal start and target versions throw IllegalStateException and apply no step.
            upgradeManager.upgrade(applied, 4, 4);
            fail();
        } catch (final IllegalStateException expected) {
            assertEquals(List.of(2, 3), applied);
        }
    }
}
