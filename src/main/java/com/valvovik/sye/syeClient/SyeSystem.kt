package com.valvovik.sye.syeClient

/**
 * The frontend and the access token a player streams from; replaced on a running player with
 * [ISyePlayer.updateSyeSystem].
 */
class SyeSystem(val syeDomain: SyeDomain, val token: String)
