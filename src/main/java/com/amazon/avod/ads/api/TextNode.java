/*
 * Node type for an element's text, which is read through getValue.
 */
package com.amazon.avod.ads.api;

/**
 * The text of an XML element.
 */
public interface TextNode extends Node {
    String getValue();
}
