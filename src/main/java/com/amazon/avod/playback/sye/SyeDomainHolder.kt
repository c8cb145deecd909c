package com.amazon.avod.playback.sye

import com.amazon.avod.media.playback.util.LiveLookbackMetadata
import com.valvovik.sye.syeClient.SyeDomain

/*
 *  Holder class to store a SyeDomain and bookkeeping details - token, channel IDs and consumptions IDs,
 *  as well as LiveLookbackMetadata and the start time and duration of the stream.
 *
 */
data class SyeDomainHolder(
        @JvmField val syeDomain: SyeDomain,
        @JvmField val token: String,
        @JvmField val channelId: String,
        @JvmField val consumptionId: String,
        @JvmField val liveLookbackMetadata: LiveLookbackMetadata,
        @JvmField val startUtcMillis: Long,
        @JvmField val durationMillis: Long)
