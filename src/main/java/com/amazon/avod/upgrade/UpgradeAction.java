/*
 * A single-method interface: applyUpgrade changes the given object in place and returns nothing.
 */
package com.amazon.avod.upgrade;

/**
 * One step of an upgrade, bringing an object (e.g. a database) from one version to the next.
 * @param <T> the type of the object upgraded
 */
public interface UpgradeAction<T> {
    void applyUpgrade(T objectToUpgrade);
}
