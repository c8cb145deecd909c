package com.amazon.imdb.tv.mobile.app.watchtime

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import android.content.SharedPreferences

/**
 * WatchtimeStore reads the watchtime data stored by react-native for in-app review.
 */
class WatchtimeStore(context: Context) {
    private val logger by piiAwareLogger()

    /**
     * The file name and key must match what the react-native side writes, or reads fall back to
     * the default.
     */
    private val inAppReviewSharedPreferences = context.getSharedPreferences(
        SHARED_PREFERENCES_US_IDENTIFIER,
        Context.MODE_PRIVATE
    )

    /**
     * Reads watchtime data from SharedPreferences and converts it from seconds to minutes.
     */
    fun getTotalWatchTimeInMinutes(): Int {
        // The value is a string of seconds, and a missing key gives "0". Dividing as a double and
        // then truncating rounds down, e.g. "150.5" gives 2 minutes. A non-numeric string throws
        // NumberFormatException.
        return inAppReviewSharedPreferences.getString(
            ASYNC_STORAGE_TOTAL_WATCHTIME_KEY,
            DEFAULT_WATCHTIME_IN_SECONDS
        )?.let {
            (it.toDouble() / 60).toInt()
        } ?: 0
    }

    companion object {
        private const val DEFAULT_WATCHTIME_IN_SECONDS = "0"                 // default return value of total watch time
        private const val SHARED_PREFERENCES_US_IDENTIFIER = "react-native"  // name of the SharedPreferences holding the watchtime
        private const val ASYNC_STORAGE_TOTAL_WATCHTIME_KEY = "TotalWatchtimeKey"   // key to get the data requested

    }
}
