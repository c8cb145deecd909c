/*
 * Abstract base that stores the SyeSystem passed in as the syeSystem property declared by
 * IFetchChannelsRequest, leaving any other interface members to subclasses.
 */
package com.valvovik.sye.syeClient.channels

import com.valvovik.sye.syeClient.SyeSystem

abstract class FetchChannelsRequest(override val syeSystem: SyeSystem) : IFetchChannelsRequest {

}
