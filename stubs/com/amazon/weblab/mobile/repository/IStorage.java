// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.repository;

import java.io.IOException;

/** Where a repository keeps its treatments. */
public interface IStorage {
    StorageEntity readBackup() throws IOException, RuntimeException;

    void writeBackup(StorageEntity entity) throws IOException, RuntimeException;
}
