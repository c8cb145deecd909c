/*
 * Root type for feature configs: its equals accepts any Config, even one of another subtype, and
 * its hashCode is the constant 1, so all distinguishing state lives in subclasses.
 */
package com.amazon.atv.featureconfig;

/**
 * Common base of the feature configs (e.g. the autoplay config and preferences).
 * It holds no fields, so any two instances of the same concrete type compare equal here and
 * subclasses add their own state to equals and hashCode.
 */
public abstract class Config {

    @Override
    public boolean equals(final Object obj) {
        return obj == this || obj instanceof Config;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    public abstract static class Builder {
    }
}
