/*
 * Translates discovery EventType values into the TriggerableExpiryEvent values that drive cache
 * refresh. A static initializer fills an immutable lookup table once, and
 * getTriggerableExpiryEventFromEvent reads from it. Any type missing from the table is reported
 * through Preconditions2 and then answered with CLEAR_CACHED_DATA.
 */
package com.amazon.avod.servicetypes.transformers;

import com.amazon.atv.discovery.EventType;
import com.amazon.atv.discovery.UpdatePolicyType;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Transformers for the discovery types which dictate policies for cache management.
 */
public class CacheControlPolicyTransformer {
    /**
     * This fallback is returned for any EventType that has no entry in REFRESH_EVENT_MAP.
     */
    public static final TriggerableExpiryEvent DEFAULT_TRIGGERABLE_EXPIRY_EVENT = TriggerableExpiryEvent.CLEAR_CACHED_DATA;

    /**
     * Assigned exactly once, in the static block below, with eleven entries; an ImmutableMap
     * cannot be changed after build.
     */
    public static final ImmutableMap<EventType, TriggerableExpiryEvent> REFRESH_EVENT_MAP;

    // Create resolvers to handle mapping for supported cache update policy and refresh event types.
    static {
        ImmutableMap.Builder<UpdatePolicyType, CacheUpdatePolicy> updatePolicyMapBuilder = new ImmutableMap.Builder<>();
        updatePolicyMapBuilder.put(UpdatePolicyType.STALE_WHILE_REFRESH, CacheUpdatePolicy.StaleWhileRefresh);
        updatePolicyMapBuilder.put(UpdatePolicyType.STALE_IF_ERROR, CacheUpdatePolicy.StaleIfError);
        updatePolicyMapBuilder.put(UpdatePolicyType.NEVER_STALE, CacheUpdatePolicy.NeverStale);
        updatePolicyMapBuilder.build();

        // We support refresh on certain actions pre-defined in TriggerableExpiryEvent.
        ImmutableMap.Builder<EventType, TriggerableExpiryEvent> refreshEventMapBuilder = new ImmutableMap.Builder<>();
        refreshEventMapBuilder.put(EventType.WATCHLIST, TriggerableExpiryEvent.WATCHLIST_UPDATE);
        refreshEventMapBuilder.put(EventType.SUBSCRIPTION, TriggerableExpiryEvent.SIGNUP);
        refreshEventMapBuilder.put(EventType.OWNERSHIP, TriggerableExpiryEvent.PURCHASE);
        refreshEventMapBuilder.put(EventType.DOWNLOAD, TriggerableExpiryEvent.DOWNLOAD);
        refreshEventMapBuilder.put(EventType.PLAYBACK, TriggerableExpiryEvent.PLAYBACK);
        refreshEventMapBuilder.put(EventType.LISTREMOVE, TriggerableExpiryEvent.LIST_REMOVE);
        refreshEventMapBuilder.put(EventType.PREFERREDLANGUAGECHANGE, TriggerableExpiryEvent.LANGUAGE_CHANGE);
        refreshEventMapBuilder.put(EventType.MARKETPLACE, TriggerableExpiryEvent.AV_MARKETPLACE_CHANGED);
        refreshEventMapBuilder.put(EventType.RECORDTERRITORY, TriggerableExpiryEvent.VIDEO_COUNTRY_OF_RECORD_CHANGED);
        refreshEventMapBuilder.put(EventType.CURRENTTERRITORY, TriggerableExpiryEvent.CURRENT_COUNTRY_CHANGED);
        refreshEventMapBuilder.put(EventType.PARENTALCONTROL, TriggerableExpiryEvent.PARENTAL_CONTROLS_CHANGE);
        // Guava's builder throws at build() if one EventType is put twice, which would fail class
        // initialization.
        REFRESH_EVENT_MAP = refreshEventMapBuilder.build();
    }

    /**
     * Maps {@link EventType} from Discovery to {@link TriggerableExpiryEvent}.
     */
    public static TriggerableExpiryEvent getTriggerableExpiryEventFromEvent(final EventType eventType) {
        // A null eventType throws NullPointerException here, so the message below can read
        // eventType.strValue.
        Preconditions.checkNotNull(eventType, "eventType");
        // get returns null for an EventType with no entry.
        final TriggerableExpiryEvent triggerableExpiryEvent = REFRESH_EVENT_MAP.get(eventType);
        Preconditions2.checkArgumentWeakly(triggerableExpiryEvent != null, "CacheControlPolicyTransformer: Unknown or null Discovery cache refresh event was found: %s.", eventType.strValue);

        // For example, WATCHLIST yields WATCHLIST_UPDATE, and an unmapped type yields
        // CLEAR_CACHED_DATA.
        return triggerableExpiryEvent != null ? triggerableExpiryEvent : DEFAULT_TRIGGERABLE_EXPIRY_EVENT;
    }
}
