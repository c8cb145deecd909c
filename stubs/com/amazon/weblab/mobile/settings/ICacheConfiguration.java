// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.repository.RepositoryType;

/** How treatments are stored. */
public interface ICacheConfiguration {
    RepositoryType getRepositoryType();
}
