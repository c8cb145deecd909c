/*
 * Models a VAST Extension tag as an XML element node. It implements the Extension interface, so
 * generic node walkers can read its name, attributes, children and text. Typed fields expose
 * parsed extension values such as a minimum ad length and a skip offset. The node type it reports
 * is always Element.
 */
package com.amazon.avod.ads.parser.vast;

import com.amazon.avod.ads.api.Attribute;
import com.amazon.avod.ads.api.Extension;
import com.amazon.avod.ads.api.Node;
import com.amazon.avod.ads.api.NodeType;
import com.amazon.avod.ads.api.TextNode;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An implementation of an Extension Node that allows some of IVA specific elements.
 */
public class VastExtension implements Extension {

    /**
     * Extension type.
     */
    @Nonnull
    public final String mExtensionType;

    /**
     * The minimum ad duration for which this extension is allowed to serve
     */
    @Nullable
    public final VastTimeSpan mMinAdLength;

    /**
     * Optionally present skip offset of the ad.
     */
    @Nullable
    public final VastExtensionSkipOffset mSkipOffset;

    /**
     * Name of the extension node.
     */
    @Nonnull
    public final String mName;

    /**
     * Content type of the extension.
     */
    @Nullable
    public final String mContentType;

    /**
     * Attributes of the extension element, returned unchanged by getAttributes.
     */
    @Nonnull
    public final List<Attribute> mAttributes;

    /**
     * Child nodes of the extension element, returned unchanged by getChildren.
     */
    @Nonnull
    public final List<Node> mChildren;

    /**
     * May be null; getTextNode returns it unchanged.
     */
    @Nullable
    public final TextNode mTextNode;

    /**
     * Constructor
     */
    public VastExtension(@Nonnull final String extensionType, @Nullable String minVersion, @Nullable final VastTimeSpan minAdLength,
                         @Nullable final VastExtensionSkipOffset skipOffset, @Nullable final String adserverVersion, @Nonnull final String name,
                         @Nonnull final List<Attribute> attributes, @Nonnull final List<Node> children, @Nullable final TextNode textNode,
                         @Nullable final String contentType) {
        // extensionType, minAdLength, skipOffset and contentType are stored unchecked. Only name,
        // attributes and children are null-checked, so a missing one throws NullPointerException
        // here rather than later in the getters.
        mExtensionType = extensionType;
        mMinAdLength = minAdLength;
        mSkipOffset = skipOffset;
        mContentType = contentType;

        checkNotNull(name, "name");
        mName = name;

        checkNotNull(attributes, "attributes");
        mAttributes = attributes;

        checkNotNull(children, "children");
        mChildren = children;

        mTextNode = textNode;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<Attribute> getAttributes() {
        return mAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public List<Node> getChildren() {
        return mChildren;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName() {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public NodeType getNodeType() {
        // Fixed to Element, because an extension is always an XML element whatever its content.
        return NodeType.Element;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public TextNode getTextNode() {
        return mTextNode;
    }
}
