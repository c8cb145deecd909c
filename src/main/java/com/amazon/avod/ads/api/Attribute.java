/*
 * Node view of an XML attribute, which readers use to get its name and value.
 */
package com.amazon.avod.ads.api;

/**
 * An attribute of an XML element.
 */
public interface Attribute extends Node {
    String getName();

    String getValue();
}
