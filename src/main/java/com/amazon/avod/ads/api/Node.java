/*
 * Base of the XML tree types; getNodeType tells callers which subtype a node is.
 */
package com.amazon.avod.ads.api;

/**
 * A node of an XML tree kept from an ad document (extension content).
 */
public interface Node {
    NodeType getNodeType();
}
