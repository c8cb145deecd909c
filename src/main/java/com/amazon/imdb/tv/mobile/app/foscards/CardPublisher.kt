/*
 * Publishes launcher cards through a CardProducerClient. homeCard stores any content object as
 * Gson JSON bytes in UTF-8 and adds a deep link with cardId as its contentId and Details as its
 * destination. watchHistoryDataStore opens its file under filesDir/datastore; DataStore permits
 * one active instance per file, so a second instance for the same file in one process fails on
 * use. Both publishers send a target's whole list in a single replaceAllForTarget call rather than
 * card by card.
 */
package com.amazon.imdb.tv.mobile.app.foscards

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.amazon.firecard.Card
import com.amazon.firecard.producer.CardProducerClient
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.WatchHistoryLocalDataStore
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.RemoveWatchHistoryFilter
import com.amazon.imdb.tv.mobile.app.foscards.library.LibraryCardDataStoreManager
import com.amazon.imdb.tv.mobile.app.foscards.librarycards.LibraryCardsDataFetcher
import com.google.gson.Gson
import java.io.File

/** The DataStore holding the continue-watching history; the component creates it once. */
fun Context.watchHistoryDataStore() =
    PreferenceDataStoreFactory.create { File(filesDir, "datastore/watch_history.preferences_pb") }

/**
 * Builds one home-screen card: its presentation data is [content] as JSON, its deep link opens
 * the title in the app.
 */
internal fun homeCard(client: CardProducerClient, cardId: String, target: String, content: Any, rank: Int): Card =
    Card.Builder(client.producerId, cardId, target, Gson().toJson(content).toByteArray(), rank)
        .withExtra("deeplink", "imdbtv://deeplink?contentId=$cardId&destination=Details")
        .build()

/**
 * Publishes the library row: a parent card, then one card per title the user has not hidden.
 */
class LibraryCardPublisher(
    private val client: CardProducerClient,
    private val libraryCardsDataFetcher: LibraryCardsDataFetcher,
    private val libraryCardDataStoreManager: LibraryCardDataStoreManager
) {
    // Rank restarts at 0 in each row and counts only visible titles: a row A, B, C with B hidden
    // gives A rank 0 and C rank 1. Each title card targets LIBRARY/ followed by its row's
    // carouselId.
    suspend fun pushLibraryCards() {
        // getStringSet may return null, so the elvis falls back to no hidden titles.
        val hidden = libraryCardDataStoreManager.sharedPreferences
            .getStringSet(LibraryCardDataStoreManager.HIDDEN_TITLES_KEY, emptySet()) ?: emptySet()
        // The parent card goes first, with id and target both LIBRARY and content serialized as
        // {}.
        val cards = mutableListOf(parentCard())
        libraryCardsDataFetcher.getLibraryCards().forEach { row ->
            row.titleList.filter { it.contentId !in hidden }.forEachIndexed { rank, title ->
                cards.add(homeCard(client, title.contentId, "$LIBRARY_TARGET/${row.carouselId}", title, rank))
            }
        }
        client.replaceAllForTarget(LIBRARY_TARGET, cards)
    }

    fun pushEmptyParentLibraryCard() = client.replaceAllForTarget(LIBRARY_TARGET, listOf(parentCard()))

    fun deleteLibraryCards() = client.deleteAllFromTarget(LIBRARY_TARGET)

    private fun parentCard() = homeCard(client, LIBRARY_TARGET, LIBRARY_TARGET, emptyMap<String, String>(), 0)

    companion object {
        const val LIBRARY_TARGET = "LIBRARY"
    }
}

/**
 * Publishes the continue-watching row from the local watch history.
 */
class ContinueWatchingCardPublisher(
    private val client: CardProducerClient,
    private val watchHistory: WatchHistoryLocalDataStore
) {
    suspend fun sync() {
        // Ranks follow the order getAll returns, 0 for its first item; each item's contentId
        // becomes its card id.
        val cards = watchHistory.getAll().mapIndexed { rank, item -> homeCard(client, item.contentId, TARGET, item, rank) }
        client.replaceAllForTarget(TARGET, cards)
    }

    suspend fun remove(contentId: String) {
        // The local entry is removed first; whatever remove returns for the filter is then passed
        // to client.delete.
        client.delete(watchHistory.remove(RemoveWatchHistoryFilter(contentId = contentId)))
    }

    suspend fun removeAll() {
        // Local history is cleared before the cards, so a failure here leaves the published cards
        // untouched.
        watchHistory.removeAll()
        client.deleteAllFromTarget(TARGET)
    }

    companion object {
        const val TARGET = "CONTINUE_WATCHING"
    }
}
