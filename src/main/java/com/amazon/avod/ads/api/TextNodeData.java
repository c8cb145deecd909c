package com.amazon.avod.ads.api;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class TextNodeData implements TextNode {

    public final String mValue;

    /**
     * Initializes a new instance of {@link TextNodeData} with the given data.
     * @param value A text value of an XML element or attribute.
     */
    public TextNodeData(@Nonnull final String value) {
        // A null value throws NullPointerException here, so getValue never returns null.
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.Text;
    }

    @Override
    public String getValue() {
        return mValue;
    }
}
