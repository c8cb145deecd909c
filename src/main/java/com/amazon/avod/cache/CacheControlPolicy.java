package com.amazon.avod.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Encapsulates the cache control parameters for a single artifact/cache
 */
@JsonDeserialize(builder = CacheControlPolicy.Builder.class)
public class CacheControlPolicy {
    /**
     * Every field is set once, either from the builder or from the Discovery model. The refresh
     * list is immutable and never null on either path.
     */
    public final String mType;
    public final ImmutableList<CacheRefreshEvent> mRefreshEvents;
    public final TTLExpiryEvent mTtl;
    public final int mVersion;

    /**
     * Gets the list of refresh events associated with this cache policy
     */
    public ImmutableList<CacheRefreshEvent> getRefreshEvents() {
        return mRefreshEvents;
    }

    /**
     * Gets the TTL expiry event associated with this cache policy
     */
    public TTLExpiryEvent getTtl() {
        return mTtl;
    }

    /**
     * Gets the cache identifier of this cache policy
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets the version number associated with this cache policy
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Copies the builder's values without further checks; the builder constructor already rejects
     * a null type and ttl.
     */
    private CacheControlPolicy(Builder builder) {
        mType = builder.mType;
        mRefreshEvents = builder.mRefreshEvents;
        mTtl = builder.mTtl;
        mVersion = builder.mVersion;
    }

    /**
     * Instantiates a CacheControlPolicy from the Discovery model.
     */
    public CacheControlPolicy(final com.amazon.atv.discovery.CacheControlPolicy discoveryCacheControlPolicy) {
        // Rejects a null source before any of its fields are read.
        Preconditions.checkNotNull(discoveryCacheControlPolicy, "discoveryCacheControlPolicy");

        // Set the type
        mType = discoveryCacheControlPolicy.type;

        // In the discover model, this is an Optional<List<>>, so we've got a fun bit of logic to unwrap it
        if (discoveryCacheControlPolicy.refreshEvents.isPresent()) {
            // Discovery events are converted one by one, keeping their original order.
            ImmutableList.Builder<CacheRefreshEvent> genRefreshEvents = new ImmutableList.Builder<>();
            for (com.amazon.atv.discovery.CacheRefreshEvent discoveryCrf : discoveryCacheControlPolicy.refreshEvents.get()) {
                genRefreshEvents.add(new CacheRefreshEvent(discoveryCrf));
            }

            mRefreshEvents = genRefreshEvents.build();
        } else {
            // An absent list becomes an empty list, matching the builder's handling of a null
            // list.
            mRefreshEvents = ImmutableList.of();
        }

        // Set the TTL and version number
        mTtl = new TTLExpiryEvent(discoveryCacheControlPolicy.ttl);
        // The version is copied as is. The TTL's seconds-to-milliseconds conversion happens inside
        // TTLExpiryEvent.
        mVersion = discoveryCacheControlPolicy.version;
    }

    /**
     * Implementation of the Builder pattern
     */
    @JsonPOJOBuilder
    public static class Builder {
        public final String mType;
        public final ImmutableList<CacheRefreshEvent> mRefreshEvents;
        public final TTLExpiryEvent mTtl;
        /**
         * The only non-final builder field. It stays 0 unless withVersion is called, for example
         * when the JSON has no version property.
         */
        public int mVersion;

        /**
         * Construct a builder given the required params
         * @param type The type of this cache
         * @param refreshEvents The refresh events associated with this cache's policy
         * @param ttl The TTL associated with the cache's policy
         */
        @JsonCreator
        public Builder(@JsonProperty("type")        final String type,
                       @JsonProperty("refreshEvents") ImmutableList<CacheRefreshEvent> refreshEvents,
                       @JsonProperty("ttl")         final TTLExpiryEvent ttl) {
            // type and ttl are required. A null refreshEvents, as when the JSON omits the list, is
            // replaced with an empty list.
            Preconditions.checkNotNull(type, "type");
            mType = type;

            if (refreshEvents == null) {
                refreshEvents = ImmutableList.of();
            }
            mRefreshEvents = refreshEvents;

            Preconditions.checkNotNull(ttl, "ttl");
            mTtl = ttl;
        }

        /**
         * Finalize the build of the cache control policy
         */
        public CacheControlPolicy build() {
            return new CacheControlPolicy(this);
        }

        /**
         * Sets the version number associated with this cache policy
         */
        @JsonProperty("version")
        public Builder withVersion(int version) {
            // Returns this builder so calls can be chained; Jackson calls it for the "version"
            // property.
            mVersion = version;
            return this;
        }
    }
}
