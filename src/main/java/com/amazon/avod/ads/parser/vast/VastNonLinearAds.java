/*
 * Common type for the inline and wrapper non-linear ad containers, treated as creative content.
 */
package com.amazon.avod.ads.parser.vast;

public interface VastNonLinearAds extends VastCreativeContent {
}
