/*
 * Mutable holder for one codec, profile and level integer triple.
 */
package com.valvovik.sye.syeClient.video

data class SyeVideoCodecSupport(var codec: Int, var profile: Int, var level: Int)
