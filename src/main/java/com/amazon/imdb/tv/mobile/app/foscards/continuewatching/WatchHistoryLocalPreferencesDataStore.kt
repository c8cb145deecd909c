/*
 * Stores the continue-watching history as one JSON string under a single preferences key and
 * exposes it as a list of decoded entities. Reads go through a shared flow that turns I/O failures
 * and parse errors into an empty result plus a counter metric. Every read then drops entries whose
 * expiration time has passed. Inserts and removals share one read-filter-trim-write path, so each
 * write replaces the whole stored list.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.RemoveWatchHistoryFilter
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.WatchHistoryItemEntity
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.util.GsonUtil
import com.google.gson.Gson

import java.io.IOException
import java.util.NoSuchElementException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import org.joda.time.DateTime
import org.slf4j.Logger

class WatchHistoryLocalPreferencesDataStore(
    private val watchHistoryDataStore: DataStore<Preferences>,
    private val metricsLogger: MetricsLogger
) : WatchHistoryLocalDataStore {

    object PreferencesKeys {
        val WATCH_HISTORY = stringPreferencesKey("watch_history")
    }

    private val logger by piiAwareLogger()

    val gson = Gson()

    /**
     * Only IOException is recovered from, as empty preferences; any other read failure is rethrown
     * to the collector.
     */
    private val watchHistoryFlow = watchHistoryDataStore.data
        .catch { exception ->
            logger.error("Failed to read from watch history data store", exception)
            metricsLogger.recordOECounterMetric("WatchHistoryReadErrorContinueWatching")
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            try {
                val watchHistory = preferences[PreferencesKeys.WATCH_HISTORY]
                logger.info("Found watch history: $watchHistory")
                // A missing key yields null rather than an empty list, and getWatchHistoryCommon
                // treats that null as an empty history.
                watchHistory?.let {
                    GsonUtil.getList(watchHistory, WatchHistoryItemEntity::class.java)
                }
            } catch (e: Exception) {
                logger.error("Found error while performing map", e)
                metricsLogger.recordOECounterMetric("WatchHistoryReadErrorContinueWatching")
                emptyList()
            }
        }

    override suspend fun getAll(): List<WatchHistoryItemEntity> {
        return getWatchHistoryCommon()
    }

    private suspend fun getWatchHistoryCommon(): List<WatchHistoryItemEntity> {
        val watchHistoryItems = try {
            // first() takes the current stored value; NoSuchElementException arises only if the
            // flow completes without emitting anything.
            watchHistoryFlow.first()
        } catch (e: NoSuchElementException) {
            null
        }

        if (watchHistoryItems == null) {
            logger.error("Failed to get watch history because resulting flow was null")
            return listOf()
        }

        // Expiration times are compared with now in epoch milliseconds, and an item expiring
        // exactly now is already dropped.
        val currentTime = DateTime().millis
        return watchHistoryItems
            .filter { it.expirationTime > currentTime }
    }

    override suspend fun insertOrUpdate(entity: WatchHistoryItemEntity) {
        logger.info("Inserting ${gson.toJson(entity)}")
        // Insert reuses removal keyed on the entity's content id, so any existing entry for that
        // content is replaced and the new one is appended last, as the most recent.
        removeCommon(RemoveWatchHistoryFilter(contentId = entity.contentId)) { items ->
            items.add(entity)
        }
    }

    override suspend fun remove(filter: RemoveWatchHistoryFilter): List<String> {
        logger.info("Removing ${gson.toJson(filter)}")
        return removeCommon(filter) { }
    }

    override suspend fun removeAll() {
        // Writes an empty JSON array instead of deleting the key, so later reads decode an empty
        // list rather than null.
        watchHistoryDataStore.edit { preferences ->
            preferences[PreferencesKeys.WATCH_HISTORY] = Gson()
                .toJson(emptyList<WatchHistoryItemEntity>())
        }
    }

    private suspend fun removeCommon(
        filter: RemoveWatchHistoryFilter,
        additionalEntitiesLambda: (MutableList<WatchHistoryItemEntity>) -> Unit
    ): List<String> {
        // The base list is already stripped of expired items, so any insert or remove also purges
        // expired entries from storage.
        val watchHistory = getWatchHistoryCommon()
        logger.info("Calling removeCommon with watchHistory: ${gson.toJson(watchHistory)} \ninput: ${gson.toJson(filter)}")

        val idsToRemove = mutableSetOf<String>()

        // An item is marked if it matches the filter's content id, or its series id when both
        // sides have one; a filter with both ids null marks nothing.
        watchHistory.forEach {
            if (filter.contentId != null) {
                if (it.contentId == filter.contentId) {
                    idsToRemove.add(it.contentId)
                }
            }
            if (filter.seriesId != null && it.seriesId != null) {
                if (it.seriesId == filter.seriesId) {
                    idsToRemove.add(it.contentId)
                }
            }
        }

        val watchHistoryAfterRemoval = watchHistory.filter { it.contentId !in idsToRemove }

        // Retrieve the last 10 items in the cache
        val result = watchHistoryAfterRemoval.takeLast(10).toMutableList()

        // Trimming runs before the lambda, so after an insert the stored list can hold 11 items;
        // for example, 12 survivors become the newest 10 plus the inserted entity.
        additionalEntitiesLambda(result)

        logger.info("Updating watch history with: ${gson.toJson(result)}")
        watchHistoryDataStore.edit { preferences ->
            preferences[PreferencesKeys.WATCH_HISTORY] = gson.toJson(result)
        }

        logger.info("Successfully updated watch history")

        // This re-read only feeds the log line; the result is the content ids matched by the
        // filter, not counting expired items dropped during the read.
        val updatedWatchHistory = getWatchHistoryCommon()
        logger.info("Updated watch history after removal is: ${gson.toJson(updatedWatchHistory)}")

        return idsToRemove.toList()
    }

    companion object

}
