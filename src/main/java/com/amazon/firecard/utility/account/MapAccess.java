package com.amazon.firecard.utility.account;

import android.app.Activity;

import androidx.collection.SimpleArrayMap;

import java.net.HttpCookie;
import java.util.concurrent.ExecutionException;

/**
 * Provides MAP access without incurring dependencies on the underlying library.
 * 
 * This class follows a consistent pattern:
 * 
 * <ul>
 *   <li>Deferred getters return a reference to {@link FutureAttribute} which is used to
 *       retrieve the actual object</li>
 *   <li>{@link FutureAttribute#get()} may throw either {@link InterruptedException} or
 *       {@link ExecutionException}. The former is not wrapped by MAP, while the latter can be
 *       one of many different exceptions. As such, any exceptions relating to the operation
 *       of {@link FutureAttribute#get()} are reported via the {@link ExecutionException}'s
 *       {@link ExecutionException#getMessage()}. If you need to inspect more exceptions,
 *       call {@link ExecutionException#getCause()}.</li>
 *   <li>{@code non-Future} getters should strictly follow the pattern {@code peek()}</li>
 * </ul>
 */
public interface MapAccess {
    /**
     * System service name to query for via
     * {@link android.content.Context#getSystemService(String)}.
     * An implementation of the {@link MapAccess} can be obtained from the system using this string.
     */
    static final String SERVICE_NAME = "MapAccess";

    /**
     * Future object that allows the caller to retrieve an attribute in a deferred, blocking
     * manner. Meant to stand in for other kinds of futures in the community.
     *
     * @param <T> The type of the attribute returned
     */
    public static interface FutureAttribute<T> {

        /**
         * Blocks execution until the platform returns the requested object.
         *
         * @return The attribute
         * @throws InterruptedException If the waiting thread is interrupted
         * @throws ExecutionException {@link ExecutionException#getMessage()} contains an error
         *                            message underlying map component call
         */
        public T get() throws ExecutionException, InterruptedException;
    }

    /**
     * Get the account registered with the system.
     *
     * @return The account, or null if an account is not available
     */
    public String getAccount();

    /**
     * Get a device data value for the given key.
     *
     * @param key The device data key
     * @return A future that can be used to retrieve the value.
     */
    public FutureAttribute<String> getDeviceData(String key);

    /**
     * Get the access token for the given account.
     *
     * @param accountId     The account of interest
     * @param forceRefresh  Whether to force refresh your token cache and try to retrieve the OAuth
     *                      Token for your application from the auth servers.
     * @param oauthTtlMs    If no access token exists, minimum TTL for access token which map would
     *                      try obtaining if partner requests it. Ignored if it is 0.
     * @param forceExchange Whether to force refresh the DMS cache and try to retrieve a new DMS Key
     *                      from the auth servers.
     *
     * @return A {@link com.amazon.firecard.utility.account.MapAccess.FutureAttribute} that can
     *         be used to retrieve an access token for a given account.
     */
    public FutureAttribute<String> getAccessToken(
            String accountId,
            boolean forceRefresh,
            long oauthTtlMs,
            boolean forceExchange);

    /**
     * Get the cookies for the given account and domain.
     *
     * @param accountId    The account of interest
     * @param cookieDomain The domain to get cookies for
     * @param forceRefresh Whether to force a refresh of the cookies
     * @return A future that can be used to retrieve the cookies, keyed by cookie name.
     */
    public FutureAttribute<SimpleArrayMap<String, HttpCookie>> getCookies(
            String accountId,
            String cookieDomain,
            boolean forceRefresh);

    /**
     * Get an existing attribute.
     *
     * This call expects the provided account to have been
     * previously registered.
     *
     * @param accountId  The account to index with respect to.
     * @param attributeKey The attribute to retrieve. Must be a {@link String}
     *
     * @return A future that can be used to retrieve the attribute.
     */
    public FutureAttribute<String> getAttribute(String accountId, String attributeKey);

    /**
     * Register with the platform and leave the attribute available in {@link FutureAttribute}.
     *
     * <em>Note that it is the client's responsibility to call {@link FutureAttribute#get()} on the
     * {@link FutureAttribute} in an asynchronous fashion</em> (on any thread that isn't your
     * main thread).
     *
     * @param activity The activity to use to present UI.
     * @return {@link FutureAttribute} object that can be used to access the result
     *
     */
    public FutureAttribute<String> registerAccountWithUI(Activity activity);

    /**
     * Peek for the attribute value in the app. Will return immediately.
     *
     * @param accountId  The account to access
     * @param attributeKey The attribute to be retrieved
     * @return The value if available, or null otherwise
     */
    public String peekAttribute(String accountId, String attributeKey);
}
