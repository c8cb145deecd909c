/*
 * Turns the OS notification permission result into a yes or no and passes it to the manager on the
 * given scope.
 */
package com.amazon.imdb.tv.mobile.app.notification

import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PushNotificationPresenter(
    private val coroutineScope: CoroutineScope,
    private val pushNotificationManager: PushNotificationManager
) {
    fun onRequestPermissionsResult(grantResults: IntArray) {
        coroutineScope.launch {
            // Only the first result counts; an empty array counts as denied.
            val allowed = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            pushNotificationManager.onOSPromptResult(allowed)
        }
    }

}
