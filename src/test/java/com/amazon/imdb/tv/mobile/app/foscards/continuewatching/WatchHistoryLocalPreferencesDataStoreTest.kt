/*
 * Checks that the continue-watching store, built over the app's watch-history data store, drops
 * its oldest title once it is full. Its suspending calls run inside runBlocking.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching

import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.ContentType
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.WatchHistoryItemEntity
import com.amazon.imdb.tv.mobile.app.foscards.watchHistoryDataStore
import com.amazon.imdb.tv.mobile.app.metrics.testMetricsLogger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatchHistoryLocalPreferencesDataStoreTest {
    /** A full continue-watching history keeps the titles watched last, the oldest goes. */
    @Test
    fun fullHistoryKeepsTheLatestTitles() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val history = WatchHistoryLocalPreferencesDataStore(app.watchHistoryDataStore(), testMetricsLogger(app))
        // Every entry gets the same timestamp, one day (86,400,000 ms) after now.
        val later = System.currentTimeMillis() + 86_400_000
        (1..12).forEach {
            history.insertOrUpdate(WatchHistoryItemEntity("tt$it", "Title $it", ContentType.VOD,
                null, null, null, null, null, null, 0, later))
        }
        // Twelve inserts leave eleven ids, tt2 to tt12 in insertion order. The first one inserted,
        // tt1, is the one dropped.
        assertEquals((2..12).map { "tt$it" }, history.getAll().map { it.contentId })
    }
}
