/*
 * Turns the app-startup JSON object into an immutable snapshot of customer, territory and device
 * settings plus test groups, and derives a few convenience values from them. Parser walks the
 * object's fields once and fills a mutable Builder. After the walk it reads expected keys from the
 * collected maps, counts each missing or malformed one through Builder.reportError, fills in
 * defaults, adds a derived fallbackUrl entry and drops invalid URL entries. Only then is the
 * Builder handed to the constructor, which copies the two string maps and requires device config,
 * test groups, current country and base domain suffix to be non-null.
 */
package com.amazon.avod.config.internal;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.SimpleMapParser;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.EmptyToNullFunction;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * POJO to store relevant info that we've gleaned about a customer upon app startup.
 */
public class AppStartupConfigResponse implements Serializable {

    /**
     * Built with ImmutableMap.copyOf from the Builder's mutable map, so later writes to the
     * Builder do not reach it.
     */
    private final ImmutableMap<String, String> mCustomerConfig;
    private final ImmutableMap<String, String> mTerritoryConfig;
    private final ImmutableMap<String, String> mDeviceConfig;
    private final ImmutableSet<String> mTestGroupsConfig;
    /**
     * Non-null because of the constructor's check; the parser stores "MISSING" when customerConfig
     * has no currentTerritory.
     */
    private final String mCurrentCountry;
    private final String mVideoCountryOfRecord;
    private final String mVideoCountryOfRecordPivot;
    private final String mHomeRegion;
    private final String mAvMarketplace;
    /**
     * True only when customerConfig holds the FREE_TRIDENT_VOD benefit key with a value that
     * Boolean.valueOf reads as true (case-insensitive "true"); otherwise false.
     */
    private final boolean mHasPrimeVideoBenefit;
    private final String mBaseDomainSuffix;

    /**
     * The two string maps are copied into immutable maps. The device map and test-group set are
     * already immutable and are kept as given after a null check, which throws
     * NullPointerException naming the builder field. The other strings may be null.
     */
    public AppStartupConfigResponse(@Nonnull final Builder builder) {
        mCustomerConfig = ImmutableMap.copyOf(builder.customerConfig);
        mTerritoryConfig = ImmutableMap.copyOf(builder.territoryConfig);
        mDeviceConfig = Preconditions.checkNotNull(builder.deviceConfig, "builder.deviceConfig");
        mTestGroupsConfig = Preconditions.checkNotNull(builder.testGroupsConfig, "builder.testGroupsConfig");
        mCurrentCountry = Preconditions.checkNotNull(builder.currentCountry, "builder.currentCountry");
        mBaseDomainSuffix = Preconditions.checkNotNull(builder.baseDomainSuffix, "builder.baseDomainSuffix");
        mVideoCountryOfRecord = builder.videoCountryOfRecord;
        mVideoCountryOfRecordPivot = builder.videoCountryOfRecordPivot;
        mHomeRegion = builder.homeRegion;
        mAvMarketplace = builder.avMarketplace;
        mHasPrimeVideoBenefit = builder.hasPrimeVideoBenefit;
    }

    public static class Parser implements JacksonJsonStreamParser<AppStartupConfigResponse> {
        private static final String CUSTOMER_CONFIG_KEY = "customerConfig";
        private static final String TERRITORY_CONFIG_KEY = "territoryConfig";
        private static final String DEVICE_CONFIG_KEY = "deviceConfig";
        private static final String TEST_GROUPS_KEY = "testGroups";

        public final DeviceConfigParser mDeviceConfigParser = new DeviceConfigParser();
        public final SimpleMapParser mSimpleMapParser = new SimpleMapParser(new EmptyToNullFunction());

        @Override
        public AppStartupConfigResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // The parser must already sit on the object's opening brace; any other token is
            // reported through JsonValidator.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            final Builder builder = new Builder();

            JsonToken token;
            // Each turn reads one token and only field names select a handler. Every handler
            // consumes the whole value, so the next token is either the next field name or the
            // closing brace.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Moves onto the value, so the sub-parsers and skipChildren start at the value's
                // first token.
                parser.nextToken();
                switch (name) {
                    case CUSTOMER_CONFIG_KEY:
                        // putAll merges a repeated customerConfig field into the earlier entries,
                        // and the later values win.
                        builder.customerConfig.putAll(mSimpleMapParser.parse(parser));
                        break;
                    case TERRITORY_CONFIG_KEY:
                        builder.territoryConfig.putAll(mSimpleMapParser.parse(parser));
                        break;
                    case DEVICE_CONFIG_KEY:
                        builder.deviceConfig = mDeviceConfigParser.parse(parser);
                        break;
                    case TEST_GROUPS_KEY:
                        final CollectionType setStringType = JacksonCache.OBJECT_MAPPER.getTypeFactory()
                                .constructCollectionType(ImmutableSet.class, String.class);
                        // Jackson binds the JSON array straight to an immutable string set, so
                        // duplicate group names collapse into one entry.
                        builder.testGroupsConfig = JacksonCache.OBJECT_MAPPER.readValue(parser, setStringType);
                        break;
                    default:
                        // Ignore unknown fields
                        parser.skipChildren();
                        break;
                }
            }

            // Fields expected to be found in a valid response
            builder.currentCountry = builder.getOrReport("currentTerritory", builder.customerConfig);
            if (builder.currentCountry == null) {
                builder.currentCountry = "MISSING";
            }
            // Only the missing-key metric matters here. The returned values are not stored,
            // because both keys stay in customerConfig anyway.
            builder.getOrReport("locale_preferredLanguage", builder.customerConfig);
            builder.getOrReport("locale_uxLocale", builder.customerConfig);
            builder.videoCountryOfRecord = builder.getOrReport("videoCountryOfRecord", builder.customerConfig);
            builder.videoCountryOfRecordPivot = builder.getOrReport("videoCountryOfRecordPivot", builder.customerConfig);
            // homeRegion and avMarketplace are optional. They are read without reporting and stay
            // null when absent.
            builder.homeRegion = builder.customerConfig.get("homeRegion");
            builder.avMarketplace = builder.territoryConfig.get("avMarketplace");
            final String freeTridentVodBenefit = builder.customerConfig.get("customerBenefits_rawBenefits_FREE_TRIDENT_VOD");
            if (freeTridentVodBenefit != null) {
                builder.hasPrimeVideoBenefit = Boolean.valueOf(freeTridentVodBenefit);
            }

            // Special case to check on baseUrl and give it a default value
            builder.baseDomainSuffix = builder.customerConfig.get("baseUrl");
            // A missing baseUrl is counted and then replaced by the built-in default domain. The
            // default is also written back into customerConfig, so readers of the map see the same
            // value.
            if (builder.baseDomainSuffix == null) {
                builder.reportError("baseUrl");
                builder.baseDomainSuffix = "api.amazonvideo.com";
                builder.customerConfig.put("baseUrl", builder.baseDomainSuffix);
            }

            // "Special" handling for fallbackUrl: regional suffix derived from the base domain
            final StringBuilder fallbackUrlBuilder = new StringBuilder("https://").append("atv-ext");
            // The fallback host takes a regional tag from the start of the base domain: a suffix
            // beginning "eu" inserts "-eu", one beginning "fe" inserts "-fe", and any other,
            // including the default, gets no tag. The result overwrites any fallbackUrl the server
            // sent.
            if (builder.baseDomainSuffix.startsWith("eu")) {
                fallbackUrlBuilder.append("-").append("eu");
            } else if (builder.baseDomainSuffix.startsWith("fe")) {
                fallbackUrlBuilder.append("-").append("fe");
            }
            fallbackUrlBuilder.append(".amazon.com");
            builder.customerConfig.put("fallbackUrl", fallbackUrlBuilder.toString());

            // Validate the defaultVideoWebsite and primeSignupBaseUrl URLs
            try {
                // checkUrl returns null for an absent key, so only a value that is present but
                // unparsable throws. That entry is then removed from territoryConfig, after
                // checkUrl has already reported its metric.
                builder.checkUrl(builder.territoryConfig.get("defaultVideoWebsite"), "defaultVideoWebsite");
            } catch (final JsonContractException e) {
                builder.territoryConfig.remove("defaultVideoWebsite");
            }
            try {
                builder.checkUrl(builder.territoryConfig.get("primeSignupBaseUrl"), "primeSignupBaseUrl");
            } catch (final JsonContractException e) {
                builder.territoryConfig.remove("primeSignupBaseUrl");
            }

            return new AppStartupConfigResponse(builder);
        }
    }

    /**
     * Mutable staging area that the parser fills field by field; the AppStartupConfigResponse
     * constructor reads it once.
     */
    public static class Builder {
        public final Map<String, String> customerConfig = new HashMap<>();
        public final Map<String, String> territoryConfig = new HashMap<>();
        /**
         * These empty defaults let the constructor's null checks pass when the JSON omits
         * deviceConfig or testGroups.
         */
        public ImmutableMap<String, String> deviceConfig = ImmutableMap.of();
        public ImmutableSet<String> testGroupsConfig = ImmutableSet.of();

        // These variables are only set inside of the parser, as we need to collect some data to figure out
        // their values.
        public String currentCountry;
        public String videoCountryOfRecord;
        public String videoCountryOfRecordPivot;
        public String homeRegion;
        public String avMarketplace;
        public boolean hasPrimeVideoBenefit;
        public String baseDomainSuffix;

        /**
         * Ensures that the url for which we just received config data is actually a real URL.
         */
        @Nullable
        public final URL checkUrl(@Nullable final String url, @Nonnull final String urlName) throws JsonContractException {
            // An absent value is not an error, so null returns null without reporting anything.
            if (url == null) {
                return null;
            }
            try {
                // A malformed value reports the key's metric before throwing, so a caller that
                // catches the exception still leaves a count behind.
                return new URL(url);
            } catch (final MalformedURLException e) {
                reportError(urlName);
                throw new JsonContractException("Bad url for key " + urlName, e);
            }
        }

        /**
         * @return the value for the given key, or null if there is none (also reporting the error if it's missing).
         */
        @Nullable
        public final String getOrReport(@Nonnull final String key, @Nonnull final Map<String, String> map) {
            final String value = map.get(key);
            if (value == null) {
                reportError(key);
            }
            return value;
        }

        public final void reportError(@Nonnull final String key) {
            // Each call adds 1 to the AppStartupConfigParseError counter with the key as a second
            // name part; for example, a missing baseUrl records the pair Counter/baseUrl.
            Profiler.reportCounterMetric(new SimpleCounterMetric("AppStartupConfigParseError",
                    ImmutableList.of("Counter", key), 1));
        }
    }
}
