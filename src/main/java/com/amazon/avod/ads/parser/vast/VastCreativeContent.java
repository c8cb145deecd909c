package com.amazon.avod.ads.parser.vast;

/**
 * The one child of a VAST Creative element: a Linear, CompanionAds or NonLinearAds.
 */
public interface VastCreativeContent {
}
