package com.valvovik.sye.syeClient.generated

/**
 * A Teletext subtitle page as the client reports it.
 */
internal class GeneratedSubtitlePage(
  val language: String,
  val pageNumber: Int?,
  val hearingImpairment: Boolean,
  val dynamic: Boolean,
)
