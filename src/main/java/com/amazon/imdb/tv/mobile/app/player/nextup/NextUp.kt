/*
 * Pairs the Next Up display data with the props that start playing that title.
 */
package com.amazon.imdb.tv.mobile.app.player.nextup

import com.amazon.imdb.tv.mobile.app.player.model.StartPlaybackProps

data class NextUp(val nextUpViewData: NextUpViewData, val startPlaybackProps: StartPlaybackProps)
