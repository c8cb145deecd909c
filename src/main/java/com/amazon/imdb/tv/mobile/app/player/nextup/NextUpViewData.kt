/*
 * Holds the title label, optional rating and optional image map shown for Next Up.
 */
package com.amazon.imdb.tv.mobile.app.player.nextup

data class NextUpViewData(val contentName: String, val regulatoryRating: String?, val images: LinkedHashMap<*, *>?)
