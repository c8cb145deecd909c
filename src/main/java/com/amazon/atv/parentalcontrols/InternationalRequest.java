/*
 * Root type for international parental control requests: equals here is true for any
 * InternationalRequest of any subtype and false for null, and every instance hashes to 1.
 */
package com.amazon.atv.parentalcontrols;

/**
 * Common base of the international parental control requests.
 * It holds no fields, so any two instances of the same concrete type compare equal here and
 * subclasses add their own state to equals and hashCode.
 */
public abstract class InternationalRequest {

    @Override
    public boolean equals(final Object obj) {
        return obj == this || obj instanceof InternationalRequest;
    }

    @Override
    public int hashCode() {
        return 1;
    }

    public abstract static class Builder {
    }
}
