package com.amazon.avod.ads.parser.vast;

/**
 * A resource element within a creative.
 */
public interface VastResource {

}
