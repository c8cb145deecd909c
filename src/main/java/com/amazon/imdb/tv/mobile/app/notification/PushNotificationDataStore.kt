/*
 * Keeps push-notification settings as typed preference keys in one shared preferences DataStore,
 * read and written through suspend calls.
 */
package com.amazon.imdb.tv.mobile.app.notification

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first

class PushNotificationDataStore(context: Context) {

    private val dataStore = context.pushNotificationStore

    @Suppress("Unused")
    suspend fun<T> get(key: Preferences.Key<T>, defaultValue: T): T {
        // Takes only the current snapshot; an absent key yields defaultValue.
        val preferences = dataStore.data.first()
        return preferences[key] ?: defaultValue
    }

    suspend fun<T> set(key: Preferences.Key<T>, value: T) {
        dataStore.edit { preferences ->
            preferences[key] = value
        }
    }

    companion object {
        /**
         * A delegated extension in the companion gives every instance the same store for this
         * file, with disk work on the IO scope.
         */
        private val Context.pushNotificationStore by
            preferencesDataStore(name = "PUSH_DATA_STORE", scope = CoroutineScope(Dispatchers.IO+ SupervisorJob()))
    }
}
