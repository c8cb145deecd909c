/*
 * Builds authentication sessions that all share one stored context, producing either a
 * PandaAuthHandler or a KcpAuthSession from either an AuthenticatorInfo or a dtsn.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.AuthenticatorInfo;
import com.amazon.identity.auth.device.AuthenticatorInfoProvider;
import com.amazon.identity.kcpsdk.auth.KcpAuthInput;
import com.amazon.identity.kcpsdk.auth.KcpAuthSession;
import com.amazon.identity.kcpsdk.auth.KcpAuthSessionImpl;

public class AuthenticatorSessionFactory {
    private final Context mContext;

    /**
     * The context is stored as given and shared by every session this factory creates.
     */
    public AuthenticatorSessionFactory(final Context applicationContext) {
        this.mContext = applicationContext;
    }

    public PandaAuthHandler createAuthenticatorSession(final AuthenticatorInfo  authenticatorInfo, final ApiContext apiContext) {
        return new PandaAuthHandler(this.mContext, authenticatorInfo, apiContext);
    }

    public KcpAuthSession createKcpAuthSession(final AuthenticatorInfo authenticatorInfo, final ApiContext apiContext) {
        return new KcpAuthSessionImpl(this.mContext, new KcpAuthInput(authenticatorInfo), apiContext);
    }

    /**
     * The raw dtsn goes to PandaAuthHandler, unlike the KCP variant below.
     */
    public PandaAuthHandler createAuthenticatorSessionForId(final String dtsn, final ApiContext apiContext) {
        return new PandaAuthHandler(this.mContext, dtsn, apiContext);
    }

    public KcpAuthSession createKcpAuthSessionForId(final String dtsn, final ApiContext apiContext) {
        // Resolves the dtsn to an AuthenticatorInfo through AuthenticatorInfoProvider before
        // wrapping it in KcpAuthInput.
        return new KcpAuthSessionImpl(this.mContext, new KcpAuthInput(AuthenticatorInfoProvider.get(this.mContext, dtsn)), apiContext);
    }
}
