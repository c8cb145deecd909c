/*
 * Mutable element node of a parsed XML tree. The name is fixed at construction, while the
 * attribute and child lists start empty and are handed out directly for callers to fill. The text
 * node is set through the public field.
 */
package com.amazon.avod.ads.api;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * ElementNode data
 */
public class ElementNodeData implements ElementNode {

    public final String mName;

    public final List<Attribute> mAttributes;

    public final List<Node> mChildren;

    /**
     * Null until assigned, so getTextNode returns null for elements without text.
     */
    public TextNode mTextNode;

    public ElementNodeData(final String name) {
        List<Attribute> attributes = new ArrayList<>();
        List<Node> children = new ArrayList<>();
        this.mName = Preconditions.checkNotNull(name, "name");
        // These checks cannot fail, since both lists were just created.
        this.mAttributes = Preconditions.checkNotNull(attributes, "attributes");
        this.mChildren = Preconditions.checkNotNull(children, "children");
        this.mTextNode = null;
    }

    @Override
    public List<Attribute> getAttributes() {
        // Returns the live list, not a copy, so changes made by the caller alter this node.
        return mAttributes;
    }

    @Override
    public List<Node> getChildren() {
        return mChildren;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.Element;
    }

    @Override
    public TextNode getTextNode() {
        return mTextNode;
    }

}
