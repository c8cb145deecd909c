/*
 * Lists feature flag keys; it currently holds a single constant.
 */
package com.amazon.imdb.tv.mobile.app.featureflag;

public enum FeatureFlag {
    EXAMPLE_FLAG
}
