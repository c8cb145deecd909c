/*
 * Common view of every metric: a name plus the type names it is reported under.
 */
package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

/**
 * A named metric, reported under each of its types.
 */
public interface Metric {
    String getName();

    ImmutableList<String> getTypeList();
}
