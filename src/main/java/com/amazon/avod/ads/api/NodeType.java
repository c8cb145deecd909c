package com.amazon.avod.ads.api;

/**
 * Types of XML nodes.
 */
public enum NodeType {
    /**
     * Kinds of XML node; ElementNodeData reports Element.
     */
    Text,
    Attribute,
    Element
}
