/*
 * Fetches out-of-app content groups through the network manager and turns them into library rows
 * of title cards. getLibraryCards gets the group list, and parseContentGroups keeps only browse
 * content groups. Each season, series, movie or linear item in a group becomes a card. A group is
 * dropped when it has no name, no ref marker or no cards.
 */
package com.amazon.imdb.tv.mobile.app.foscards.librarycards

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.GetOutAppContentGroupsQuery
import com.amazon.imdb.tv.PlaybackContentType
import com.amazon.imdb.tv.mobile.app.foscards.FOSCardNetworkManager
import com.amazon.imdb.tv.mobile.app.foscards.librarycards.model.LibraryRow
import com.amazon.imdb.tv.mobile.app.foscards.librarycards.model.TitleCard

/**
 * This class primarily converts the GQL response to a list of library rows.
 */
class LibraryCardsDataFetcher(private val fosCardNetworkManager: FOSCardNetworkManager) {

    private val logger by piiAwareLogger()

    companion object {}

    /**
     * Primary function to call to fetch the library cards data.
     * This function simply queries GQL for a list of GetOutAppContentGroupsQuery.OutAppContentGroup objects,
     * and then passes it to parseContentGroups to transform to library rows.
     *
     * @return a list of rows with populated TitleCards
     */
    suspend fun getLibraryCards(): List<LibraryRow> {
        val response = fosCardNetworkManager.getOutAppContentGroupsForCardsWithRetry()
        // An empty response returns an empty list without parsing, which gives the same result
        // parseContentGroups would give for it.
        return if (response.isNotEmpty()) parseContentGroups(response) else emptyList()
    }

    /**
     * Takes the Gql response object and transforms it to a library data model
     */
    private fun parseContentGroups(contentGroups: List<GetOutAppContentGroupsQuery.OutAppContentGroup>): List<LibraryRow> {
        // Rows keep the order of the groups in the response, and cards keep the order of each
        // group's prioritized content.
        val rows = mutableListOf<LibraryRow>()

        // Groups with any other type name are skipped without a row.
        contentGroups.forEach { contentGroup ->
            if (contentGroup.__typename() == "BrowseContentGroup") {
                // Cast to BrowseContentGroup
                val browseGroup = contentGroup as GetOutAppContentGroupsQuery.AsBrowseContentGroup
                val title = browseGroup.contentGroupName
                val refMarker = browseGroup.refMarker

                val contentItems = browseGroup.prioritizedContent
                val rowItems = mutableListOf<TitleCard>()

                // Create one title card per supported content item
                for (content in contentItems) {
                    // Items whose type name matches no branch are left out silently.
                    when (content.__typename()) {
                        "Season" -> {
                            // Each branch takes the id field of its own type: seasonId for
                            // seasons, seriesId for series, and contentId for movie and linear
                            // items. The images value is cast to a nullable LinkedHashMap, so a
                            // null images value reaches the card as null.
                            val subContent =
                                content as GetOutAppContentGroupsQuery.AsSeason
                            rowItems.add(
                                TitleCard(
                                    subContent.seasonId,
                                    subContent.name,
                                    PlaybackContentType.VOD,
                                    subContent.images as LinkedHashMap<String, String?>?,
                                ),
                            )
                        }
                        "Series" -> {
                            val subContent = content as GetOutAppContentGroupsQuery.AsSeries
                            rowItems.add(
                                TitleCard(
                                    subContent.seriesId,
                                    subContent.name,
                                    PlaybackContentType.VOD,
                                    subContent.images as LinkedHashMap<String, String?>?,
                                ),
                            )
                        }
                        "MovieContent" -> {
                            val subContent = content as GetOutAppContentGroupsQuery.AsMovieContent
                            rowItems.add(
                                TitleCard(
                                    subContent.contentId,
                                    subContent.name,
                                    PlaybackContentType.VOD,
                                    subContent.images as LinkedHashMap<String, String?>?,
                                ),
                            )
                        }
                        "LinearContent" -> {
                            val subContent =
                                content as GetOutAppContentGroupsQuery.AsLinearContent
                            // Linear items are the only ones given the LINEAR playback type; the
                            // other three kinds are VOD.
                            rowItems.add(
                                TitleCard(
                                    subContent.contentId,
                                    subContent.name,
                                    PlaybackContentType.LINEAR,
                                    subContent.images as LinkedHashMap<String, String?>?,
                                ),
                            )
                        }
                    }
                }

                // A row needs a non-empty name, a non-empty ref marker and at least one card. For
                // example, a browse group whose two items are both of an unhandled type ends with
                // an empty card list, so no row is added for it.
                if (!title.isNullOrEmpty() && !refMarker.isNullOrEmpty() && rowItems.isNotEmpty()) {
                    logger.info("Creating a Library Row for $title")
                    rows.add(
                        LibraryRow(
                            title,
                            refMarker,
                            rowItems,
                        ),
                    )
                }
            }
        }

        return rows
    }
}
