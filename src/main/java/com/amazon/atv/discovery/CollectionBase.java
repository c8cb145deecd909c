package com.amazon.atv.discovery;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * Base information for a heterogeneous collection of items
 */
public abstract class CollectionBase extends Widget {


    /**
     * Constructor used by subclasses. Should not be called directly.
     */
    public CollectionBase(final Builder builder) {
        // parent
        super(builder);

    }

    /**
     * No fields are added here, so equality reduces to Widget's, with an instanceof CollectionBase
     * check first.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CollectionBase)) {
            return false;
        }
        final CollectionBase other = (CollectionBase) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Wrapping super.hashCode in an array changes the number but keeps it consistent with
        // equals.
        return Arrays.hashCode(
                new Object[]{
                        super.hashCode()
                }
        );
    }

    @Override
    public String toString() {
        // Prints only the class name; no fields, inherited ones included, are shown.
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Builder for {@link CollectionBase}.
     */
    public abstract static class Builder extends Widget.Builder {

    }

}
