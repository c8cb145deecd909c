package com.valvovik.sye.syeClient

/**
 * Thrown by [SyeAPI] entry points used before [SyeAPI.setup] has completed.
 */
class NotInitializedException(message: String) : IllegalStateException(message)
