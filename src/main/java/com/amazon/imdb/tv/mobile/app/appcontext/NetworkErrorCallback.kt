package com.amazon.imdb.tv.mobile.app.appcontext

import com.bugsnag.android.Event
import com.bugsnag.android.OnErrorCallback
import com.bugsnag.android.Severity

object NetworkErrorCallback : OnErrorCallback {
    // Tags the Bugsnag report with the call that was running and marks it as an error.
    override fun onError(event: Event): Boolean {
        // Names the initial fetch, so these reports can be told apart from token refresh failures.
        event.addMetadata("Details", "Called", "getApplicationContextFromNetwork()")
        event.severity = Severity.ERROR
        // Returning true keeps the report so Bugsnag sends it.
        return true
    }
}
