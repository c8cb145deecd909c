// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.cache;

/** Refreshes the cached treatments. */
public interface ICacheRefresher {
    void refresh();
}
