package com.amazon.avod.playback.sye

import com.amazon.avod.media.playback.util.LiveLookbackMetadata
import com.valvovik.sye.syeClient.SyeDomain

/*
 *  Holder class to store a SyeDomain and bookkeeping details - token, channel IDs and consumptions IDs,
 *  as well as LiveLookbackMetadata and the start time and duration of the stream.
 *
 */
data class SyeDomainHolder(
        val syeDomain: SyeDomain,
        val token: String,
        val channelId: String,
        val consumptionId: String,
        val liveLookbackMetadata: LiveLookbackMetadata,
        val startUtcMillis: Long,
        val durationMillis: Long)
