/*
 * Offers one shared instance plus a static map from each flag to its Boolean value, reachable from
 * any code.
 */
package com.amazon.imdb.tv.mobile.app.featureflag;

import java.util.HashMap;

public final class FeatureFlagManager
{
    public static final FeatureFlagManager INSTANCE = new FeatureFlagManager();
    public static HashMap<FeatureFlag, Boolean> featureFlagMap =new HashMap<>();

    private FeatureFlagManager()
    {
    }
}
