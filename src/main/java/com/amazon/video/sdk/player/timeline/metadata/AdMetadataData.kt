/*
 * Immutable metadata for one ad, exposed to the timeline as ContentMetadata.
 */
package com.amazon.video.sdk.player.timeline.metadata

import com.amazon.avod.ads.api.Extension
import com.google.common.collect.Lists

/**
 * By default the countdown timer is shown, there is no skip offset or click-through, the extension
 * list is empty and the offset is zero.
 */
data class AdMetadataData(@JvmField val showCountdownTimer: Boolean = true,
                          @JvmField val skipOffset: Long? = null,
                          @JvmField val showSkipCountdownTimer: Boolean? = null,
                          @JvmField val clickThroughUri: String? = null,
                          @JvmField val extensions: List<Extension> = Lists.newArrayList(),
                          @JvmField val offsetInMs: Long = 0) : ContentMetadata
