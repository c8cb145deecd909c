package com.amazon.video.sdk.download

/**
 * A title downloaded for playing offline.
 */
interface DownloadedContent
