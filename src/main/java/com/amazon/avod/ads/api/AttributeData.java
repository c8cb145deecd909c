/*
 * Immutable attribute holding a name and value that are both checked for null at construction.
 */
package com.amazon.avod.ads.api;

import com.google.common.base.Preconditions;

/**
 * Attribute data: a name and its value.
 */
public class AttributeData implements Attribute {
    public final String mName;
    public final String mValue;

    public AttributeData(final String name, final String value) {
        // A null name or value fails fast with a NullPointerException naming the argument, so the
        // getters never return null.
        mName = Preconditions.checkNotNull(name, "name");
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    public NodeType getNodeType() {
        // Reports itself as an Attribute node, so code walking the tree can branch on the type.
        return NodeType.Attribute;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
