/*
 * Abstract Widget subtype that adds no fields of its own. equals requires the other object to be a
 * CollectionBase and then defers to Widget.equals, and hashCode wraps Widget's hash in a
 * one-element array so that equal objects still hash alike.
 */
package com.amazon.atv.xrayv2;

import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nullable;

public abstract class CollectionBase extends Widget {
    
    public CollectionBase(Builder builder) {
        super(builder);
    }
    
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CollectionBase)) {
            return false;
        }
        CollectionBase objCollectionBase = (CollectionBase) obj;
        boolean areCollectionBaseFieldsEqual =
                super.equals(obj);
        return areCollectionBaseFieldsEqual;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }
    
    @Override
    public String toString() {
        // With nothing added to the helper, the output is only the class name followed by empty
        // braces, and no Widget fields appear.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        return toStringHelper.toString();
    }
    
    public static abstract class Builder extends Widget.Builder {
    
    }
}
