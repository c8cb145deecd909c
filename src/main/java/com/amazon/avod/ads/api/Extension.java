package com.amazon.avod.ads.api;

/**
 * A VAST Extension element kept as an XML tree.
 */
public interface Extension extends ElementNode {
}
