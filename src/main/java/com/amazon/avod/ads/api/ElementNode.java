/*
 * Lets code walk a kept XML element, going down through getChildren and checking getNodeType on
 * each child.
 */
package com.amazon.avod.ads.api;

import java.util.List;

/**
 * An XML element: its name, attributes, child nodes and text.
 */
public interface ElementNode extends Node {
    String getName();

    List<Attribute> getAttributes();

    List<Node> getChildren();

    /**
     * @return the element's text, or null when it has none.
     */
    TextNode getTextNode();
}
