// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.repository;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The folders in use by a repository of this process; one repository per folder. */
public final class RepositoryFactory {
    public static final Set<String> sFolder = Collections.synchronizedSet(new HashSet<String>());

    private RepositoryFactory() {
    }
}
