// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.repository;

/** How treatments are stored on disk. */
public enum RepositoryType {
    FILE,
    LAZY,
    FLATBUFFERS
}
