/*
 * One call moves an object across a range of versions, from fromVersion to toVersion.
 */
package com.amazon.avod.upgrade;

/**
 * Upgrades an object from one version to another.
 * @param <T> the type of the object upgraded
 */
public interface UpgradeManager<T> {
    void upgrade(T objectToUpgrade, int fromVersion, int toVersion);
}
