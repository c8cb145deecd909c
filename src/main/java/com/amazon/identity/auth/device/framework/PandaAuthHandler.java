/*
 * Creates AuthRequest objects for the kcpsdk request API, each signed with an auth context picked
 * at construction: an account's, an account-in-package's, or one given directly. Before each
 * request, newRequest checks whether that context needs a refresh. If so, it rebuilds the context
 * with the same scope and rebuilds the KcpAuthInput around it. createRequest and
 * newRequestFromParser wrap a parser in a ParserResponseHandler and go through newRequest.
 * performRequest is unsupported and throws.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.AuthContext2;
import com.amazon.identity.auth.device.AuthContexts;
import com.amazon.identity.kcpsdk.auth.AuthResponseParser;
import com.amazon.identity.kcpsdk.auth.KcpAuthInput;
import com.amazon.identity.kcpsdk.auth.KcpAuthSession;
import com.amazon.identity.kcpsdk.auth.KcpRequest;
import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.auth.ParserResponseHandler;
import com.amazon.identity.kcpsdk.auth.RequestListener;
import com.amazon.identity.kcpsdk.auth.ResponseDispatcher;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseHandler;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public class PandaAuthHandler implements KcpAuthSession {
    /**
     * Replaced together with authHelper whenever a refresh is needed; the two always refer to the
     * same context after construction or refresh.
     */
    private AuthContext2 environmentConfig = null;
    private Context mContext = null;

    private KcpAuthInput authHelper = null;
    private final ApiCallContext callContext;
    /**
     * Scope fields are set only by the first two constructors, after delegation. At most one flag
     * is true; with both false, as from the third constructor, a refresh falls back to
     * createDefault.
     */
    private String mDirectedId = null;
    private String mPackageName = null;
    private boolean mForAccount = false;
    private boolean mInPackage = false;

    public PandaAuthHandler(Context context, String directedId, ApiCallContext callContext) {
        this(context, AuthContexts.forAccount(context, directedId), callContext);
        mDirectedId = directedId;
        mForAccount = true;
    }

    public PandaAuthHandler(Context context, String directedId, String packageName, ApiCallContext callContext) {
        this(context, AuthContexts.forAccountInPackage(context, directedId, packageName), callContext);
        mDirectedId = directedId;
        mPackageName = packageName;
        mInPackage = true;
    }

    /**
     * Every request from this handler shares the KcpAuthInput built here and this call context.
     */
    public PandaAuthHandler(Context context, AuthContext2 environmentConfig, ApiCallContext callContext) {
        mContext = context;
        this.environmentConfig = environmentConfig;
        authHelper = new KcpAuthInput(this.environmentConfig);
        this.callContext = callContext;
    }

    public AuthRequest newRequest(WebRequest request, WebResponseHandler handler, RequestListener listener) {
        // A stale auth context is replaced; the new input keeps the old flag.
        if (environmentConfig != null && environmentConfig.needsRefresh()) {
            // The replacement keeps the account- or package-specific scope chosen in the
            // constructor; otherwise it comes from createDefault.
            if (mInPackage) {
                environmentConfig = AuthContexts.forAccountInPackage(mContext, mDirectedId, mPackageName);
            } else if (mForAccount) {
                environmentConfig = AuthContexts.forAccount(mContext, mDirectedId);
            } else {
                environmentConfig = AuthContexts.createDefault(mContext);
            }
            // Read before authHelper is replaced; the new input would otherwise start with its own
            // default.
            final boolean enabled = authHelper.isEnabled();
            authHelper = new KcpAuthInput(environmentConfig);
            authHelper.setEnabled(enabled);
        }
        // The dispatcher joins the response handler, the listener and the request URL for this
        // single request.
        return new AuthRequest(mContext, request, new ResponseDispatcher(handler, listener, request.getUrl()), authHelper, callContext);
    }

    @Override
    public Object performRequest(WebRequest request, AuthResponseParser parser) throws IOException, ParseErrorException {
        // Throws unchecked, so requests run only through the AuthRequest objects returned by
        // createRequest or newRequest.
        throw new RuntimeException("This should not be called!");
    }

    public AuthRequest newRequestFromParser(WebRequest request, WebResponseParser webResponseParser, RequestListener listener) {
        return newRequest(request, new ParserResponseHandler(webResponseParser), listener);
    }

    @Override
    public KcpRequest createRequest(WebRequest request, WebResponseParser webResponseParser, RequestListener listener) {
        return newRequestFromParser(request, webResponseParser, listener);
    }
}
