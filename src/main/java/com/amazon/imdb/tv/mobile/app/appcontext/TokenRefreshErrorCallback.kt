package com.amazon.imdb.tv.mobile.app.appcontext

import com.bugsnag.android.Event
import com.bugsnag.android.OnErrorCallback
import com.bugsnag.android.Severity

object TokenRefreshErrorCallback : OnErrorCallback {
    // Tags the Bugsnag report with the call that was running and marks it as an error.
    override fun onError(event: Event): Boolean {
        // Names the refresh call, so these reports can be told apart from NetworkErrorCallback's.
        event.addMetadata("Details", "Called", "getApplicationContextTokenRefreshFromNetwork()")
        event.severity = Severity.ERROR
        // Returning true keeps the report so Bugsnag sends it.
        return true
    }
}
