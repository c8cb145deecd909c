// Stand-in for the metrics client library (com.amazon.minerva.client), which the tree lacks: events are
// kept and sent in batches as JSON to a configurable endpoint.
package com.amazon.minerva.client.common.internal;

import android.content.Context;

import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.transport.OAuthProvider;

/** Sets up the client's service once per process. */
public interface AmazonMinervaServiceInitializerAdapter {
    void initialize(Context context, String deviceType, OAuthProvider oauthProvider,
            ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier);

    void initialize(Context context, String deviceType, OAuthProvider oauthProvider,
            ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier, String marketplaceId);

    void initialize(Context context, String deviceType, OAuthProvider oauthProvider,
            ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier, String marketplaceId,
            NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider);

    void initialize(Context context, String deviceType, OAuthProvider oauthProvider,
            ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier, String marketplaceId,
            NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider, String serviceFullName);

    void initialize(Context context, String deviceType, OAuthProvider oauthProvider,
            ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier, String marketplaceId,
            NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider, String serviceFullName, String serviceRegion);

    boolean isInitialized();
}
