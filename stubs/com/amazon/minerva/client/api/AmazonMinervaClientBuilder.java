// Stand-in for the Fire OS system metrics client (com.amazon.minerva.client.api), which needs the
// platform metrics service: plain, keeps what it is given in memory.
package com.amazon.minerva.client.api;

import android.content.Context;

/** Builds the platform metrics client. */
public final class AmazonMinervaClientBuilder {
    private AmazonMinervaClientBuilder() {
    }

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        return this;
    }

    public AmazonMinerva build() {
        return new AmazonMinerva();
    }

    public AmazonMinervaV2 buildV2() {
        return new AmazonMinervaV2();
    }
}
