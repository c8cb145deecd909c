/*
 * Root type for DRM policy models: equals only checks that the other object is some DrmPolicy, and
 * null fails the instanceof; hashCode is always 1, which agrees with that equality.
 */
package com.amazon.atv.playbackauthority.service.model;

/**
 * Common base of the DRM policies; which policy applies comes from the subtype.
 * It holds no fields, so any two instances of the same concrete type compare equal here and
 * subclasses add their own state to equals and hashCode.
 */
public abstract class DrmPolicy {

    @Override
    public boolean equals(final Object obj) {
        return obj == this || obj instanceof DrmPolicy;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    public abstract static class Builder {
    }
}
