/*
 * Resolves a user profile attribute for an account, serving it from local attribute storage when
 * present and otherwise fetching it remotely with an OAuth access token, then caching the result.
 * getAttribute first checks the requested name against a static map, loads the cached value, and
 * only on an empty cache or a forced refresh obtains a token, issues the fetch and writes the
 * result back. Failures surface as UserProfileException carrying a MAPError code, while token
 * errors propagate from the token manager.
 */
package com.amazon.identity.auth.attributes;

import android.text.TextUtils;

import com.amazon.identity.auth.device.api.MAPError;
import com.amazon.identity.auth.device.attribute.AttributeRequest;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.ContextHelper;
import com.amazon.identity.auth.device.storage.AttributeStorage;
import com.amazon.identity.auth.device.token.OAuthTokenManager;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.PackageKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UserProfileLogic
{
    /**
     * Checked exception pairing a MAPError category with a message; the message also goes to
     * Exception, so getMessage matches getErrorMessage.
     */
    public static class UserProfileException extends Exception
    {
        private final MAPError mError;
        private final String mErrorMessage;

        public UserProfileException(MAPError error, String errorMessage)
        {
            super(errorMessage);
            mError = error;
            mErrorMessage = errorMessage;
        }

        public MAPError getError()
        {
            return mError;
        }

        public String getErrorMessage()
        {
            return mErrorMessage;
        }
    }

    /**
     * Maps accepted attribute names to the key sent in the profile request; a name absent here is
     * rejected as BAD_REQUEST. The single entry maps the name to itself.
     */
    private static final Map<String, String> ATTRIBUTE_KEYS;
    static
    {
        ATTRIBUTE_KEYS = new HashMap<String, String>();

        // We store the customer relationship with the original key string.
        ATTRIBUTE_KEYS.put("customer_relationship", "customer_relationship");
    }

    private final ContextHelper context;
    private final AttributeStorage attributeStore;
    private final OAuthTokenManager tokenManager;

    /**
     * Takes storage from the context and builds a new token manager; the three-argument form lets
     * both be supplied instead.
     */
    public UserProfileLogic(final ContextHelper context)
    {
        this(context, context.getAttributeStorage(), new OAuthTokenManager(context));
    }

    public UserProfileLogic(final ContextHelper context, final AttributeStorage attributeStore,
            final OAuthTokenManager tokenManager)
    {
        this.context = context;
        this.attributeStore = attributeStore;
        this.tokenManager = tokenManager;
    }

    /**
     * Returns the cached value unless it is empty or forceRefresh is true. Example: cache holds
     * "x" and forceRefresh is false, so "x" comes back with no network call; cache empty, so a
     * token is fetched, the attribute requested, stored and returned.
     */
    public String getAttribute(final String directedId, final String desiredAttribute, final ApiCallContext apiCallContext,
            final boolean forceRefresh) throws OAuthTokenManager.OAuthTokenManagerException, UserProfileException
    {
        final String mappedAttribute = ATTRIBUTE_KEYS.get(desiredAttribute);
        if (TextUtils.isEmpty(mappedAttribute))
        {
            final String errorMsg = String.format("Unknown attribute: %s", desiredAttribute);
            AppLogger.e("UserProfileLogic", errorMsg);
            throw new UserProfileException(MAPError.CommonError.BAD_REQUEST, errorMsg);
        }

        // The cache is read with the caller's name, not the mapped key; for the single entry they
        // are identical.
        final String value = attributeStore.load(directedId, desiredAttribute);
        if (TextUtils.isEmpty(value) || forceRefresh)
        {
            // Get an access token for the account
            final String accessToken = tokenManager.getToken(directedId,
                    new PackageKey(context.getPackageName(), "com.amazon.dcp.sso.token.oauth.amazon.access_token"), null,
                    apiCallContext);

            // Get user profile
            final Set<String> attributes = Collections.singleton(mappedAttribute);
            final Map<String, String> ret = new HashMap<String, String>();
            // The singleton set makes the request ask for exactly one attribute.
            final AttributeRequest attrReq = AttributeRequest.fetch(directedId, accessToken, attributes, context, apiCallContext);
            final JSONObject responseJson = attrReq.getResponseJson();
            // A null response means the request did not complete, so it is reported as
            // SERVER_ERROR instead of falling through to the default value.
            if (responseJson == null)
            {
                // Return server error to caller if cannot finish the request.
                AppLogger.e("UserProfileLogic", "cannot get user profile");
                throw new UserProfileException(MAPError.CommonError.SERVER_ERROR, "Cannot get customer attributes");
            }

            for (final String attr : attributes)
            {
                // optString yields an empty string for a missing key, so an absent field reaches
                // the default branch below rather than becoming null.
                ret.put(attr, responseJson.optString(attr));
            }
            final String receivedAttr = ret.get(mappedAttribute);

            // Provide default value if it's customer relationship
            if (TextUtils.equals(desiredAttribute, "customer_relationship") && TextUtils.isEmpty(receivedAttr))
            {
                attributeStore.store(directedId, "customer_relationship", "default");
                return "default";
            }
            else
            {
                // The result is written under the customer_relationship key whatever
                // desiredAttribute was.
                attributeStore.store(directedId, "customer_relationship", receivedAttr);
                return receivedAttr;
            }
        }
        else
        {
            return value;
        }
    }
}
