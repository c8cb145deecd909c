package com.valvovik.sye.syeClient.view

/**
 * Display settings; video fits its view unless told otherwise.
 */
class SyeDisplaySettings(override var gravity: ISyeDisplaySettings.VideoGravity = ISyeDisplaySettings.VideoGravity.ASPECT_FIT) :
    ISyeDisplaySettings
