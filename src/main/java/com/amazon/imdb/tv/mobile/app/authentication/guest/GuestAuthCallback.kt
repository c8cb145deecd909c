/*
 * Holds guest sign-in handlers: success gets the auth token, and failure gets an error and a modal
 * flag.
 */
package com.amazon.imdb.tv.mobile.app.authentication.guest

import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings

data class GuestAuthCallback(
    val success: (authToken: String) -> Unit,
    val failure: (error: IMDbTVStrings, handledByModal: Boolean) -> Unit
)
