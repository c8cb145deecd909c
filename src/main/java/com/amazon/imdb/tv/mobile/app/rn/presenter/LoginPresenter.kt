/*
 * Declares an authentication call taking an optional timer metric and a rotation flag, an
 * app-context query, and a conditional start-up event.
 */
package com.amazon.imdb.tv.mobile.app.rn.presenter

import com.amazon.artnative.metrics.TimerMetric

/**
 * Signs the user in and reports the signed-in state to the start-up handshake.
 */
interface LoginPresenter {
    fun authenticateUser(timerMetric: TimerMetric?, allowRotation: Boolean)

    fun callGetAppContextQuery()

    fun emitStartUpEventIfAuthenticated()
}
