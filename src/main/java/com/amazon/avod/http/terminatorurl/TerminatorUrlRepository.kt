/*
 * Resolves the Terminator service call URL. A per-device ID is picked once, when the object is
 * first initialized, from the device group number and the running Android SDK level. The URL
 * getter combines that ID with the suffix from HttpClientConfig on every read, unless the config's
 * fallback flag selects the fallback URL instead. A separate lazily built set holds every ID the
 * selection can produce, so a caller can test whether an ID belongs to the table.
 */
package com.amazon.avod.http.terminatorurl

import android.os.Build

import com.amazon.avod.config.HttpClientConfig
import com.amazon.avod.device.DeviceGroup

import kotlin.LazyThreadSafetyMode

/** Contains configurable URLs for the Terminator service, split by device group and OS version. */
object TerminatorUrlRepository {
    /**
     * Read from HttpClientConfig on every access, so a changed config or a rotation to the
     * fallback URL takes effect without restarting; only the ID is fixed.
     */
    val terminatorServiceCallUrl: String
        get() = HttpClientConfig.SingletonHolder.INSTANCE.let {
            // When the fallback flag is set, the ID and suffix are ignored and the fallback value
            // is returned as a string; otherwise the config builds the URL from the fixed ID and
            // the current suffix value.
            if (it.mUseTerminatorServiceCallFallbackUrl) it.mTerminatorServiceCallFallbackUrl.value.toString()
            else it.getTerminatorServiceCallUrl(terminatorServiceCallUrlId, it.mTerminatorServiceCallUrlSuffix.value)
        }

    /**
     * Evaluated during object initialization, so an unknown device group number makes the first
     * access to any member of the object fail, not just this property.
     */
    val terminatorServiceCallUrlId: String = when (DeviceGroup.INSTANCE.getDeviceGroupInt()) {
            0 -> when {
                // The SDK ranges are contiguous: up to N (24), N_MR1 to O_MR1 (25 to 27), P to R
                // (28 to 30), S to TIRAMISU (31 to 33), and newer levels go to else; for example,
                // SDK 29 in group 0 matches the P to R branch.
                android.os.Build.VERSION_CODES.N >= Build.VERSION.SDK_INT -> "abp3qqq33h8f"
                android.os.Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.O_MR1 >= Build.VERSION.SDK_INT -> "ab2xb7ra6e44"
                android.os.Build.VERSION_CODES.P <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.R >= Build.VERSION.SDK_INT -> "ab9hgnqkqtwh"
                android.os.Build.VERSION_CODES.S <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.TIRAMISU >= Build.VERSION.SDK_INT -> "abd876ws599b"
                else -> "ab5xqc4cx488"
            }
            // Every group returns the same ID in its else branch, so devices newer than TIRAMISU
            // share one value whatever their group.
            1 -> when {
                android.os.Build.VERSION_CODES.N >= Build.VERSION.SDK_INT -> "abbzw6t49bet"
                android.os.Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.O_MR1 >= Build.VERSION.SDK_INT -> "abhqh6p5b77s"
                android.os.Build.VERSION_CODES.P <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.R >= Build.VERSION.SDK_INT -> "abrcdpw6yhaa"
                android.os.Build.VERSION_CODES.S <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.TIRAMISU >= Build.VERSION.SDK_INT -> "abshsf99xeyw"
                else -> "ab5xqc4cx488"
            }
            2 -> when {
                android.os.Build.VERSION_CODES.N >= Build.VERSION.SDK_INT -> "abk6gs5nzngf"
                android.os.Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.O_MR1 >= Build.VERSION.SDK_INT -> "abys3nnfxhbt"
                android.os.Build.VERSION_CODES.P <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.R >= Build.VERSION.SDK_INT -> "ab4pt8fxb953"
                android.os.Build.VERSION_CODES.S <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.TIRAMISU >= Build.VERSION.SDK_INT -> "ab5fmqh2ez83"
                else -> "ab5xqc4cx488"
            }
            3 -> when {
                android.os.Build.VERSION_CODES.N >= Build.VERSION.SDK_INT -> "ab64h3psr3kw"
                android.os.Build.VERSION_CODES.N_MR1 <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.O_MR1 >= Build.VERSION.SDK_INT -> "abmb5n895dmb"
                android.os.Build.VERSION_CODES.P <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.R >= Build.VERSION.SDK_INT -> "ab3cs84k69ya"
                android.os.Build.VERSION_CODES.S <= Build.VERSION.SDK_INT
                        && android.os.Build.VERSION_CODES.TIRAMISU >= Build.VERSION.SDK_INT -> "ab3d5pygdag9"
                else -> "ab5xqc4cx488"
            }
            else -> throw IllegalStateException("Device group is unknown")
        }


    /**
     * PUBLICATION mode lets concurrent first readers each run the initializer, but all of them see
     * one published set. The seventeen entries are the sixteen group-and-range IDs plus the shared
     * default for newer SDKs.
     */
    val terminatorServiceCallUrlIds by lazy(LazyThreadSafetyMode.PUBLICATION) {
        setOf(
                "abp3qqq33h8f", "ab2xb7ra6e44", "ab9hgnqkqtwh", "abd876ws599b",
                "abbzw6t49bet", "abhqh6p5b77s", "abrcdpw6yhaa", "abshsf99xeyw",
                "abk6gs5nzngf", "abys3nnfxhbt", "ab4pt8fxb953", "ab5fmqh2ez83",
                "ab64h3psr3kw", "abmb5n895dmb", "ab3cs84k69ya", "ab3d5pygdag9",
                "ab5xqc4cx488",
        )
    }
}
