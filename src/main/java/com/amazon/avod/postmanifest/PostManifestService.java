/*
 * Holds one process-wide instance, created when Holder is first accessed, with an initialization
 * latch bound to it and a service client field that other code assigns after construction.
 */
package com.amazon.avod.postmanifest;

import com.amazon.avod.util.InitializationLatch;

public class PostManifestService {
    public static final class Holder {
        public static final PostManifestService INSTANCE = new PostManifestService();

        private Holder() {}
    }

    public final InitializationLatch mInitLatch = new InitializationLatch(this);
    public PostManifestServiceClient mServiceClient;

    private PostManifestService() {}
}
