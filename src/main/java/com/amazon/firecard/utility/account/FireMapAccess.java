/*
 * Gives access to the MAP account, token, cookie, attribute and device-data services by creating
 * each MAP component on first use and reusing it afterwards. getInstance builds a single instance
 * bound to the application context. Every public method obtains its component through the private
 * get, which looks up a creator in the static table and stores the result in mapComponents. Most
 * methods return a FutureAttribute whose get blocks on the MAP future and turns a
 * MAPCallbackErrorException into an ExecutionException whose message is "code: message".
 * getAccessToken, getCookies and getDeviceData defer even the component lookup until
 * FutureAttribute.get runs, while registerAccountWithUI and getAttribute start their MAP call at
 * once.
 */
package com.amazon.firecard.utility.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import com.amazon.firecard.utility.ConcurrentCache;
import com.amazon.firecard.utility.FireLog;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.SigninOption;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.net.HttpCookie;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Stock implementation of {@link MapAccess}.
 */
public class FireMapAccess implements MapAccess {

    private final static String TAG = FireLog.getTag(FireMapAccess.class);
    /**
     * Factory per supported component class, filled once in the static block and afterwards only
     * read by get; requesting a class with no entry here makes get throw a RuntimeException.
     */
    private final static Map<Class<?>, ComponentCreator> COMPONENT_CREATORS = new ArrayMap<>();
    private final static String FETCH_MAP_COMPONENT_EXCEPTION = "Fatal exception getting MAP component ";
    private final static String UNEXPECTED_ERROR_MESSAGE = "Unexpected error getting component ";
    /**
     * Error keys read from MAP result and error bundles by formatMAPError; getCookies also uses
     * the code key to detect a failed result that arrived without an exception.
     */
    private final static String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    private final static String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";
    /**
     * Key under which the token string is read from the bundle that getToken's future returns.
     */
    private final static String KEY_VALUE = "value_key";
    private final static String OPTIONS_FORCE_REFRESH_OAUTH_TOKEN =
            "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken";
    private final static String OPTIONS_FORCE_REFRESH_DMSTOKEN_FOR_OAUTHTOKEN =
            "com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshDMSTokenForOAuthToken";
    private final static String OPTIONS_OAUTH_ACCESSTOKEN_TTL_MILLISECONDS =
            "com.amazon.identity.auth.device.api.TokenKeys.Options.OAuthAccessTokenTTLInMilliSec";
    private final static String OPTION_FORCE_REFRESH =
            "com.amazon.identity.auth.device.api.cookiekeys.options.forcerefresh";
    private final static String KEY_ALL_COOKIES = "com.amazon.identity.auth.device.api.cookiekeys.all";
    private final static String KEY_ACCOUNT_RECOVERY_CONTEXT = "com.amazon.identity.mobi.account.recover.context";
    /**
     * Lazily created singleton, read and written only inside the synchronized getInstance.
     */
    private static FireMapAccess mapAccess;
    /**
     * Components already created for this instance, keyed by the class that was requested from
     * get.
     */
    private final ConcurrentCache<Class<?>, Object> mapComponents = new ConcurrentCache<>();
    private final Context appContext;

    static {
        COMPONENT_CREATORS.put(MAPAccountManager.class, new ComponentCreator() {
            @Override
            public Object createComponent(Context context) {
                return new MAPAccountManager(context);
            }
        });

        COMPONENT_CREATORS.put(CustomerAttributeStore.class, new ComponentCreator() {
            @Override
            public Object createComponent(Context context) {
                return CustomerAttributeStore.getInstance(context);
            }
        });

        COMPONENT_CREATORS.put(DeviceDataStore.class, new ComponentCreator() {
            @Override
            public Object createComponent(Context context) {
                return DeviceDataStore.getInstance(context);
            }
        });

        COMPONENT_CREATORS.put(TokenManagement.class, new ComponentCreator() {
            @Override
            public Object createComponent(Context context) {
                return new TokenManagement(context);
            }
        });
    }

    /**
     * Keeps the application context rather than the caller's, so components created later hold it
     * and not an Activity.
     */
    private FireMapAccess(Context context) {
        appContext = context.getApplicationContext();
    }

    private static String formatMAPCallbackErrorException(MAPCallbackErrorException mcee) {
        return formatMAPError(mcee.getErrorBundle());
    }

    /**
     * Renders an error bundle as "code: message"; for example code 3 and message "bad" gives "3:
     * bad". A bundle with no code prints 0, because Bundle.getInt defaults to 0.
     */
    private static String formatMAPError(Bundle mcee) {
        return String.format(Locale.US, "%d: %s",
                mcee.getInt(KEY_ERROR_CODE),
                mcee.getString(KEY_ERROR_MESSAGE));
    }

    public interface ComponentCreator {
        Object createComponent(Context context) throws Exception;
    }

    /**
     * Resolves a component in three steps: it finds the creator, and fails at once if there is
     * none. It then creates the component, or reuses a cached one, through
     * mapComponents.getOrCreate, wrapping any creation failure in a RuntimeException. Finally it
     * checks the runtime type before casting.
     */
    private <C> C get(final Class<C> type) {
        final ComponentCreator creator = COMPONENT_CREATORS.get(type);

        if (null == creator) {
            throw new RuntimeException(FETCH_MAP_COMPONENT_EXCEPTION + type.getSimpleName(),
                    new NullPointerException("no known creator"));
        }

        final Object component;
        try {
            component = mapComponents.getOrCreate(type, new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        return creator.createComponent(appContext);
                    } catch (final MAPCallbackErrorException mcee) {
                        throw new Exception(formatMAPCallbackErrorException(mcee), mcee);
                    }
                }
            });
        } catch (final Exception e) {
            throw new RuntimeException(UNEXPECTED_ERROR_MESSAGE + type.getSimpleName(), e);
        }

        // Checks the type so that a creator registered under the wrong class fails with a
        // ClassCastException cause, not with an unchecked cast that surfaces later.
        if (!type.isInstance(component)) {
            throw new RuntimeException(FETCH_MAP_COMPONENT_EXCEPTION + type.getSimpleName(),
                    new ClassCastException("Expected " + type.getSimpleName() + ", got "
                            + component.getClass().getSimpleName()));
        }

        return type.cast(component);
    }

    /**
     * Get, creating if necessary, an instance of MapAccess.
     *
     * @param context The {@link Context}.
     * @return The {@link MapAccess} instance.
     */
    public synchronized static MapAccess getInstance(Context context) {
        // Only the first caller's context is used; contexts passed in later calls are ignored once
        // the singleton exists.
        if (mapAccess == null) {
            mapAccess = new FireMapAccess(context);
        }
        return mapAccess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccount() {
        return get(MAPAccountManager.class).getAccount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FutureAttribute<String> getAccessToken(
            final String account,
            final boolean forceRefresh,
            final long oauthTtlMs,
            final boolean forceDataExchange) {

        return new FutureAttribute<String>() {
            public String get() throws ExecutionException, InterruptedException {
                Bundle options = null;
                // An options bundle is built only when at least one option applies; otherwise
                // getToken receives null options.
                if (forceRefresh || oauthTtlMs > 0L || forceDataExchange) {
                    options = new Bundle();
                    if (forceRefresh) {
                        options.putBoolean(OPTIONS_FORCE_REFRESH_OAUTH_TOKEN, true);
                    }
                    if (forceDataExchange) {
                        options.putBoolean(OPTIONS_FORCE_REFRESH_DMSTOKEN_FOR_OAUTHTOKEN, true);
                    }

                    // The TTL is sent only when it is positive, so 0 or a negative value leaves
                    // MAP's default in place.
                    if (oauthTtlMs > 0L) {
                        options.putLong(OPTIONS_OAUTH_ACCESSTOKEN_TTL_MILLISECONDS, oauthTtlMs);
                    }
                }

                // The token key is derived from this app's package name, so the token returned
                // belongs to the calling package.
                final String key = TokenKeys.getAccessTokenKeyForPackage(appContext.getPackageName());
                try {
                    final MAPFuture<Bundle> callback =
                            FireMapAccess.this.get(TokenManagement.class).getToken(account, key, options, null);
                    // Blocks until MAP answers, then reads the token string stored under
                    // KEY_VALUE.
                    final Bundle result = callback.get();
                    return result.getString(KEY_VALUE);
                } catch (final MAPCallbackErrorException mcee) {
                    throw new ExecutionException(formatMAPCallbackErrorException(mcee), mcee);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FutureAttribute<SimpleArrayMap<String, HttpCookie>> getCookies(
            final String account, final String cookieDomain, final boolean forceRefresh) {

        return new FutureAttribute<SimpleArrayMap<String, HttpCookie>>() {
            @Override
            public SimpleArrayMap<String, HttpCookie> get() throws ExecutionException, InterruptedException {
                SimpleArrayMap<String, HttpCookie> cookieMap;

                Bundle options = null;
                if (forceRefresh) {
                    options = new Bundle();
                    options.putBoolean(OPTION_FORCE_REFRESH, true);
                }

                try {
                    final Bundle cookies = FireMapAccess.this.get(TokenManagement.class)
                            .getCookies(account, cookieDomain, options, null).get();

                    // A result bundle that carries an error code counts as a failure, even though
                    // the future completed normally.
                    if (cookies.containsKey(KEY_ERROR_CODE)) {
                        throw new ExecutionException(new Exception(formatMAPError(cookies)));
                    }

                    // Each entry is a cookie header string that HttpCookie.parse may split into
                    // several cookies; when two cookies share a name, the later one replaces the
                    // earlier one in the map.
                    final String[] allCookieKeys = cookies.getStringArray(KEY_ALL_COOKIES);
                    if (null == allCookieKeys || allCookieKeys.length < 1) {
                        // A missing or empty key array yields an empty map, never null.
                        cookieMap = new SimpleArrayMap<>(0);
                    } else {
                        cookieMap = new SimpleArrayMap<>(allCookieKeys.length);
                        for (final String cookie : allCookieKeys) {
                            for (final HttpCookie httpCookie : HttpCookie.parse(cookie)) {
                                cookieMap.put(httpCookie.getName(), httpCookie);
                            }
                        }
                    }
                } catch (final MAPCallbackErrorException mcee) {
                    throw new ExecutionException(formatMAPCallbackErrorException(mcee), mcee);
                }

                return cookieMap;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FutureAttribute<String> registerAccountWithUI(final Activity activity) {
        // The account manager is fetched, and registration begins, when this method is called, not
        // when the returned future's get runs.
        final MAPAccountManager accountManager = get(MAPAccountManager.class);

        final MAPFuture<Bundle> future = accountManager.registerAccountWithUI(
                activity,
                SigninOption.MyAccountSignin,
                null,
                new Callback() {
                    @Override
                    public void onSuccess(final Bundle result) {
                        // Do nothing
                    }

                    @Override
                    public void onError(Bundle errorBundle) {
                        // If the error carries a recovery context, account recovery is started
                        // with the application context. Its outcome is only logged and does not
                        // change what the returned future reports.
                        final Bundle recoveryContext = errorBundle.getBundle(KEY_ACCOUNT_RECOVERY_CONTEXT);
                        if (recoveryContext != null) {
                            accountManager.recoverAccount(activity.getApplicationContext(), recoveryContext, null, new Callback() {
                                @Override
                                public void onSuccess(Bundle result) {
                                    if (FireLog.isLoggable(TAG, Log.INFO)) {
                                        FireLog.i(TAG, "Account successfully recovered");
                                    }
                                }

                                @Override
                                public void onError(Bundle errorBundle) {
                                    if (FireLog.isLoggable(TAG, Log.ERROR)) {
                                        FireLog.e(TAG, "Failed to recover account: " + formatMAPError(errorBundle));
                                    }
                                }
                            });
                        }
                    }
                });

        return new FutureAttribute<String>() {
            @Override
            public String get() throws ExecutionException, InterruptedException {
                try {
                    // Blocks until registration finishes and extracts the value from the result
                    // bundle, falling back to the attribute default.
                    return CustomerAttributeStore.getValueOrAttributeDefault(future.get());
                } catch (final MAPCallbackErrorException mcee) {
                    throw new ExecutionException(formatMAPCallbackErrorException(mcee), mcee);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String peekAttribute(String account, String attributeKey) {
        // Returns at once with whatever the attribute store already holds, without waiting on any
        // future.
        return CustomerAttributeStore.getValueOrAttributeDefault(
                get(CustomerAttributeStore.class).peekAttribute(account, attributeKey));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FutureAttribute<String> getAttribute(String account, String attributeKey) {

        // The attribute request is sent immediately; the FutureAttribute below only waits for its
        // result.
        final MAPFuture<Bundle> future =
                get(CustomerAttributeStore.class).getAttribute(account, attributeKey, null);

        return new FutureAttribute<String>() {
            @Override
            public String get() throws ExecutionException, InterruptedException {
                try {
                    return CustomerAttributeStore.getValueOrAttributeDefault(future.get());
                } catch (final MAPCallbackErrorException mcee) {
                    throw new ExecutionException(formatMAPCallbackErrorException(mcee), mcee);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FutureAttribute<String> getDeviceData(final String deviceData) {
        return new FutureAttribute<String>() {
            @Override
            public String get() throws ExecutionException, InterruptedException {
                String result;
                try {
                    // The component lookup and the read both happen inside get. A
                    // DeviceDataStoreException becomes the ExecutionException's cause, so its
                    // message comes from that cause.
                    result = FireMapAccess.this.get(DeviceDataStore.class).getValue(deviceData);
                } catch (final DeviceDataStoreException ex) {
                    throw new ExecutionException(ex);
                }
                return result;
            }
        };
    }
}
