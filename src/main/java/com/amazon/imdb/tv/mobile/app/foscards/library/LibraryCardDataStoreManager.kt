package com.amazon.imdb.tv.mobile.app.foscards.library

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import org.slf4j.Logger

/**
 * Util class for library card data storage.
 * Currently uses SharedPreferences to persist.
 */
class LibraryCardDataStoreManager(context: Context) {
    /**
     * Uses the app-wide default preferences file, so HIDDEN_TITLES_KEY shares that namespace with
     * other keys.
     */
    val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
    val logger: Logger by piiAwareLogger()

    companion object {
        // LibraryCardDeleteWorker removes this key after deleting library cards.
        const val HIDDEN_TITLES_KEY = "HIDDEN_TITLES"
    }
}
