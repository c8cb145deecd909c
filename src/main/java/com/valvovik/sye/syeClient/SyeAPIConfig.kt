/*
 * A single Bundle shared by the whole process, exposed to Java as a static field through
 * @JvmField.
 */
package com.valvovik.sye.syeClient

import android.os.Bundle

/**
 * Process-wide settings for [SyeAPI.setup]. Keys put in [settings] override what the API would
 * otherwise work out itself, e.g. "deviceId".
 */
class SyeAPIConfig {
    companion object {
        @JvmField
        val settings = Bundle()
    }
}
