/*
 * The request carries nothing but the system whose channels are wanted.
 */
package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.SyeSystem

/**
 * A request for the channels of a [SyeSystem].
 */
interface IFetchChannelsRequest {
    val syeSystem: SyeSystem
}
