/*
 * Exposes one process-wide instance that forwards initialization from the common API to the
 * thirdparty AmazonMinervaServiceInitializer. Each shorter initialize overload passes null for its
 * missing trailing arguments and calls the next longer overload, ending in the nine-argument
 * version. That version validates the required arguments, wraps the common auth and compliance
 * providers in internal adapters, and initializes the underlying service only if it is not yet
 * initialized. All initialize overloads are synchronized on the same instance, so concurrent
 * callers run one at a time. Once the service reports itself initialized, later calls still
 * validate and build adapters but change nothing.
 */
package com.amazon.minerva.client.common.internal.android;

import android.content.Context;

import com.amazon.minerva.client.common.compliance.ChildProfileVerifier;
import com.amazon.minerva.client.common.compliance.NonAnonymousCustomerIdProvider;
import com.amazon.minerva.client.common.compliance.UserControlVerifier;
import com.amazon.minerva.client.common.internal.AmazonMinervaServiceInitializerAdapter;
import com.amazon.minerva.client.common.internal.compliance.ChildProfileVerifierAdapter;
import com.amazon.minerva.client.common.internal.compliance.NonAnonymousCustomerIdProviderAdapter;
import com.amazon.minerva.client.common.internal.compliance.UserControlVerifierAdapter;
import com.amazon.minerva.client.common.internal.transport.OAuthProviderAdapter;
import com.amazon.minerva.client.common.transport.OAuthProvider;
import com.amazon.minerva.client.thirdparty.api.AmazonMinervaServiceInitializer;

public class AndroidMinervaServiceInitializerAdapter implements AmazonMinervaServiceInitializerAdapter {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking. The thirdparty
     * singleton is also fetched at that point, by the constructor.
     */
    private static AndroidMinervaServiceInitializerAdapter INSTANCE = new AndroidMinervaServiceInitializerAdapter();

    private AmazonMinervaServiceInitializer mAmazonMinervaServiceInitializer;

    /**
     * Private, so the instance returned by getInstance is the only one.
     */
    private AndroidMinervaServiceInitializerAdapter() {
        mAmazonMinervaServiceInitializer = AmazonMinervaServiceInitializer.getInstance();
    }

    public static AndroidMinervaServiceInitializerAdapter getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void initialize(Context context, String deviceType, OAuthProvider oauthProvider, ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier) {

        // Reaches the nine-argument version through four hops, each adding one null:
        // marketplaceId, then the customer id provider, serviceFullName and serviceRegion.
        // Re-entering the synchronized overloads on the same thread is allowed because Java
        // monitors are reentrant.
        initialize(context, deviceType, oauthProvider, childProfileVerifier, userControlVerifier, null);
    }

    /**
     * Not synchronized; it reads the thirdparty state directly, so it does not wait for a thread
     * that is inside initialize.
     */
    @Override
    public boolean isInitialized() {

        return mAmazonMinervaServiceInitializer.isInitialized();
    }

    @Override
    public synchronized void initialize(Context context, String deviceType, OAuthProvider oauthProvider, ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier, String marketplaceId) {
        initialize(context, deviceType, oauthProvider, childProfileVerifier, userControlVerifier, marketplaceId, null);
    }

    @Override
    public synchronized void initialize(Context context,
                                        String deviceType,
                                        OAuthProvider oAuthProvider,
                                        ChildProfileVerifier childProfileVerifier,
                                        UserControlVerifier userControlVerifier,
                                        String marketplaceId,
                                        NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider) {
        initialize(context, deviceType, oAuthProvider, childProfileVerifier, userControlVerifier, marketplaceId, nonAnonymousCustomerIdProvider, null);
    }

    @Override
    public synchronized void initialize(Context context, String deviceType, OAuthProvider oauthProvider, ChildProfileVerifier childProfileVerifier, UserControlVerifier userControlVerifier, String marketplaceId, NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider, String serviceFullName) {
        initialize(context, deviceType, oauthProvider, childProfileVerifier, userControlVerifier, marketplaceId, nonAnonymousCustomerIdProvider, serviceFullName, null);
    }

    @Override
    public synchronized void initialize(
            Context context,
            String deviceType,
            OAuthProvider oauthProvider,
            ChildProfileVerifier childProfileVerifier,
            UserControlVerifier userControlVerifier,
            String marketplaceId,
            NonAnonymousCustomerIdProvider nonAnonymousCustomerIdProvider,
            String serviceFullName,
            String serviceRegion) {

        // Required arguments are checked before the initialized check, so a bad call throws
        // IllegalStateException even after the service is up. marketplaceId, the customer id
        // provider, serviceFullName and serviceRegion may all be null.
        if (deviceType == null || deviceType.isEmpty()) {
            throw new IllegalStateException("Non-null and Non-empty device type required");
        }
        if (oauthProvider == null) {
            throw new IllegalStateException("OAuthProvider cannot be null");
        }
        if (childProfileVerifier == null) {
            throw new IllegalStateException("ChildProfileVerifier cannot be null");
        }
        if (userControlVerifier == null) {
            throw new IllegalStateException("User control verifier cannot be null");
        }

        OAuthProviderAdapter oAuthProviderAdapter = new OAuthProviderAdapter(oauthProvider);
        ChildProfileVerifierAdapter childProfileVerifierAdapter = new ChildProfileVerifierAdapter(childProfileVerifier);
        UserControlVerifierAdapter userControlVerifierAdapter = new UserControlVerifierAdapter(userControlVerifier);
        // The optional provider is left null rather than wrapped, so the service receives no
        // adapter at all when none was given.
        NonAnonymousCustomerIdProviderAdapter nonAnonymousCustomerIdProviderAdapter = null;
        if (nonAnonymousCustomerIdProvider != null) {
            nonAnonymousCustomerIdProviderAdapter = new NonAnonymousCustomerIdProviderAdapter(nonAnonymousCustomerIdProvider);
        }
        // This guard turns repeat calls into no-ops for the service. For example, a second call
        // with a different deviceType is silently ignored.
        if (!mAmazonMinervaServiceInitializer.isInitialized()) {
            mAmazonMinervaServiceInitializer.initialize(context, deviceType, oAuthProviderAdapter, childProfileVerifierAdapter, userControlVerifierAdapter, marketplaceId, nonAnonymousCustomerIdProviderAdapter, serviceFullName, serviceRegion);
        }
    }

}
