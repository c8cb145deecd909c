/*
 * Holds one process-wide permission-fixing strategy that can be swapped. It starts as a do-nothing
 * logic returning false, and the volatile field lets other threads see a replacement.
 */
package com.amazon.avod.acos.internal;

public class AmazonSharingProxy {
    public interface Logic {
        boolean forceFixPermissions(final String path);
    }

    public static class NoOpLogic implements Logic {
        @Override
        public boolean forceFixPermissions(String unused) {
            return false;
        }
    }

    public static class Holder {
        public static final AmazonSharingProxy INSTANCE = new AmazonSharingProxy();
    }

    public volatile Logic mLogic;

    public AmazonSharingProxy() {
        mLogic = new NoOpLogic();
    }
}
