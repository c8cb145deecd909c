package com.valvovik.sye.syeClient.closedCaptions.teletext

import com.valvovik.sye.syeClient.generated.GeneratedSubtitlePage

/**
 * Represents a Teletext subtitle page.
 *
 * @property language language of the subtitle
 * @property pageNumber page number, may be null
 * @property isHearingImpairment is it intended for hard of hearing or not
 * @property isDynamic whether the page is dynamic
 */
data class SyeTeletextSubtitlePage(
  val language: String,
  val pageNumber: Int?,
  val isHearingImpairment: Boolean,
  val isDynamic: Boolean,
) {
  /**
   * This copies the generated page field by field. hearingImpairment and dynamic become
   * isHearingImpairment and isDynamic, and pageNumber stays nullable.
   */
  internal constructor(subtitlePage: GeneratedSubtitlePage) : this(
    language = subtitlePage.language,
    pageNumber = subtitlePage.pageNumber,
    isHearingImpairment = subtitlePage.hearingImpairment,
    isDynamic = subtitlePage.dynamic,
  )
}
