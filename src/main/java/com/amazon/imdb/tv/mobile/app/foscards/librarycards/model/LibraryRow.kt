/*
 * Pairs a carousel's name and id with its list of title cards.
 */
package com.amazon.imdb.tv.mobile.app.foscards.librarycards.model

data class LibraryRow(
  val carouselName: String,
  val carouselId: String,
  val titleList: List<TitleCard>
)
