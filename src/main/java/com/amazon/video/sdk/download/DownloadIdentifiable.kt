/*
 * Implementers expose their download's identifier as a non-null string.
 */
package com.amazon.video.sdk.download

/**
 * Something tied to one download, named by that download's identifier.
 */
interface DownloadIdentifiable {
    val identifier: String
}
