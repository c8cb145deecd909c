/*
 * Keeps attribute pairs in a TreeMap behind synchronized methods, and a repeated name replaces its
 * value. Readers get copies, so iterating never races a later addAttribute. Two instances are
 * equal and hash alike when their pairs match, whatever order the pairs were added in.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import com.amazonaws.mobileconnectors.remoteconfiguration.Attributes;

import java.util.Map;
import java.util.TreeMap;

/** Attributes by name; equal attributes hash alike. */
public class AttributesImpl implements Attributes, Cloneable {
    private final Map<String, String> mAttributes = new TreeMap<>();

    @Override
    public synchronized void addAttribute(final String name, final String value) {
        mAttributes.put(name, value);
    }

    public synchronized Map<String, String> getAttributes() {
        return new TreeMap<>(mAttributes);
    }

    @Override
    public synchronized AttributesImpl clone() {
        final AttributesImpl copy = new AttributesImpl();
        copy.mAttributes.putAll(mAttributes);
        return copy;
    }

    @Override
    public synchronized int hashCode() {
        return mAttributes.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // Compares two copies, each taken under its own instance's lock.
        return o instanceof AttributesImpl && ((AttributesImpl) o).getAttributes().equals(getAttributes());
    }
}
