/*
 * Immutable holder that pairs a key with an optional package name and a combined qualified key;
 * the public constructor derives the qualified key, while parse splits an existing one.
 */
package com.amazon.identity.auth.device.utils;

import com.amazon.identity.auth.device.storage.StorageKeyUtils;

public final class PackageKey {
    private final String key;
    private final String packageName;
    private final String qualifiedKey;

    public PackageKey(final String p_packageName, final String key) {
        this.qualifiedKey = StorageKeyUtils.buildQualifiedKey(p_packageName, key);
        this.packageName = p_packageName;
        this.key = key;
    }

    // Splits "package/key"; without a slash the whole string is the key and there is no package.
    public static PackageKey parse(final String s) {
        // Only the first slash splits, so "a/b/c" gives package "a" and key "b/c".
        final int index = s.indexOf('/');
        String packageName;
        String key;
        if (index == -1) {
            packageName = null;
            key = s;
        }
        else {
            packageName = s.substring(0, index);
            key = s.substring(index + 1);
        }
        // The parsed string is kept unchanged as the qualified key rather than rebuilt from its
        // parts.
        return new PackageKey(s, packageName, key);
    }

    private PackageKey(final String qualifiedKey, final String packageName, final String key) {
        this.qualifiedKey = qualifiedKey;
        this.packageName = packageName;
        this.key = key;
    }

    public String getQualifiedKey() {
        return this.qualifiedKey;
    }

    public PackageKey withoutPackage() {
        // The qualified key is rebuilt from a null package and this key.
        return new PackageKey(null, this.getKey());
    }

    public String getKey() {
        return this.key;
    }

    public String getPackageName() {
        return this.packageName;
    }
}
