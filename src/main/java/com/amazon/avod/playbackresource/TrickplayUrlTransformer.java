/*
 * Empty class with no fields or methods; only the default constructor exists.
 */
package com.amazon.avod.playbackresource;

public class TrickplayUrlTransformer {
}
