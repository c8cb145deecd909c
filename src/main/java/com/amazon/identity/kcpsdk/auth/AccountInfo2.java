/*
 * Mutable holder for account and device registration data: tokens, device and account names,
 * identifiers, credentials, request headers, attributes and a registration error holder. The
 * public constructors other than the source-URL one delegate to one private constructor, which
 * creates the item list and mapping map. Most remaining values arrive through setters after
 * construction. Scalar getters return fields directly, while items come back as a read-only view
 * and mappings as a shallow copy. Nothing is synchronized.
 */
package com.amazon.identity.kcpsdk.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * This class is an information bucket for account and device data used
 * around device registration.
 */

public class AccountInfo2 {

    //region Constants
    private static final String TAG = "com.amazon.identity.kcpsdk.auth.ai";
    //endregion

    //region Member Variables
    private String refreshToken;
    private String deviceType;
    private String accessToken;
    private int retryCount;
    private String deviceName;
    private String accountName;
    private String userName;
    private String registrationId;
    private List<AccountItem> items;
    private Map<String, Map<String, String>> mappings;
    private String email;
    private String directedId;
    private AccountCredentials credentials;
    private Map<String, String> headers;
    private String sourceUrl;
    private String accountPool;
    private boolean enabled;
    private String marketplace;
    private String customerId;
    private String clientSecret;
    /**
     * The field initializer runs under every constructor, so attributes start as an empty array
     * and become null only through setAttributes(null).
     */
    private  JSONArray attributes = new JSONArray();
    private String authToken;
    private RegisterDeviceErrorHolder errorHolder;
    private String serialNumber;
    //endregion

    //region Constructors
    // Only the source URL is set here; items and mappings stay uninitialized.
    public AccountInfo2(final String sourceUrl) {
        // Every other field keeps its default: references null, retryCount 0, enabled false, with
        // only the attributes array created.
        this.sourceUrl = sourceUrl;
    }

    public AccountInfo2(final String refreshToken, final String deviceName, final String accountName, final String userName,
                        final String registrationId, final String customerId) {
        // The customerId argument goes into the private constructor's customerId slot, which that
        // constructor stores as email, so getCustomerId stays null until setCustomerId is called.
        this(refreshToken, null, null, 0, deviceName, accountName, userName,
                registrationId, customerId, null, null, null);
    }

    public AccountInfo2(final String refreshToken, final String deviceType, final String accessToken, final int retryCount,
                        final String accountName, final String customerId, final RegisterDeviceErrorHolder errorHolder) {
        // Here customerId is passed in the directedId slot, so getDirectedId returns it while
        // email, deviceName and userName stay null.
        this(refreshToken, deviceType, accessToken, retryCount, null, accountName,
                null, null, null, customerId, null, errorHolder);
    }
    public AccountInfo2(final AccountCredentials mapAccountInfo,
                        final RegisterDeviceErrorHolder errorHolder) {
        // Only the credentials and error holder are kept; every string is null and retryCount is
        // 0.
        this(null, null, null, 0, null, null, null, null, null, null, mapAccountInfo, errorHolder);
    }
    public AccountInfo2(final RegisterDeviceErrorHolder errorHolder) {
        // Delegates to the two-argument form, which keeps only the error holder.
        this(errorHolder, (byte) 0);
    }
    public AccountInfo2(final RegisterDeviceErrorHolder errorHolder, final byte marker) {
        this(null, null, null, 0, null, null, null, null, null, null, null, errorHolder);
    }

    private AccountInfo2(final String refreshToken, final String deviceType, final String accessToken, final int retryCount,
                         final String deviceName, final String accountName, final String userName, final String registrationId,
                         final String customerId, final String directedId, final AccountCredentials credentials, final RegisterDeviceErrorHolder errorHolder) {
        this.refreshToken = refreshToken;
        this.deviceType = deviceType;
        this.accessToken = accessToken;
        this.retryCount = retryCount;
        this.deviceName = deviceName;
        this.accountName = accountName;
        this.userName = userName;
        this.registrationId = registrationId;
        // Each instance built on this path gets its own list and map, so addItems and setMappings
        // never share storage between objects.
        this.items = new ArrayList<AccountItem>();
        this.mappings = new HashMap<String, Map<String, String>>();
        // The value received as customerId is stored in email, not in the customerId field.
        this.email = customerId;
        this.directedId = directedId;
        // Headers start null, so getHeaders returns null until setHeaders is called.
        this.headers = null;
        this.credentials = credentials;
        this.errorHolder = errorHolder;
    }
    //endregion

    //region Getters
    public String getDeviceType() {
        return this.deviceType;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getAccountPool() {
        return this.accountPool;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDirectedId() {
        return this.directedId;
    }

    public String getEmail() {
        return this.email;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }
    public int getRetryCount() {
        return this.retryCount;
    }

    public List<AccountItem> getItems()
    {
        // Wraps the live list in a read-only view, so items added later through addItems show up
        // in a view taken earlier. This requires the list to exist, which is not the case for an
        // instance from the source-URL constructor.
        return Collections.unmodifiableList(this.items);
    }

    public String getRegistrationId() {
        return this.registrationId;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public RegisterDeviceErrorHolder getErrorHolder() {
        return errorHolder;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    public Map<String, Map<String, String>> getMappings() {
        // Copies only the outer map: the inner maps are the same objects held here, so changing
        // one through the result also changes this object's mappings.
        final HashMap<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();
        mappings.putAll(this.mappings);
        return mappings;
    }

    public JSONArray getAttributes() {
        return this.attributes;
    }

    public AccountCredentials getCredentials() {
        return this.credentials;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getAccountName(){
        return accountName;
    }
    //endregion

    //region Setters
    public void setDirectedId(final String directedId) {
        this.directedId = directedId;
    }

    public void setAccountPool(final String accountPool) {
        this.accountPool = accountPool;
    }

    public void setMarketplace(final String marketplace) {
        this.marketplace = marketplace;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setCustomerId(final String customerId) {
        this.customerId = customerId;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    public void setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setRegistrationId(final String registrationId) {
        this.registrationId = registrationId;
    }

    public void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }

    public void setMappings(final Map<String, Map<String, String>> mappings) {
        // Clears first, then copies the entries of the given map, so the call replaces all
        // mappings rather than merging. A null argument fails in putAll after the clear, leaving
        // the mappings empty.
        this.mappings.clear();
        this.mappings.putAll(mappings);
    }

    public void addItems(final List<AccountItem> items) {
        // Appends in order and keeps duplicates; there is no way to remove or replace items.
        this.items.addAll(items);
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setAttributes(final JSONArray attributes) {
        // Stores the given array by reference rather than copying it, so later changes by the
        // caller are visible through getAttributes.
        this.attributes = attributes;
    }

    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }
    //endregion

}
