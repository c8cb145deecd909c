/*
 * Links Android activity lifecycle events to the players registered for each activity in
 * SyeAPI.playerAssociation. On pause, each unreleased player is marked paused, its polling is
 * halted, its resources are released and one final poll is scheduled. On resume, each unreleased
 * player resumes playback. On destroy, every registered player for that activity is torn down.
 * Start, stop, create and state-save events only log or do nothing.
 */
package com.valvovik.sye.syeClient

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class PlayerLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {
        activity?.let {
            SyeAPI.logger.debug("LIFECYCLE_TEST", "onActivityPaused ${it.javaClass.simpleName}")
            // The cast to SyePlayer holds for players registered through SyeAPI.createPlayer,
            // which only creates SyePlayer instances. Released players are skipped so that a
            // player already shut down is not paused a second time.
            SyeAPI.playerAssociation.getPlayers(it)
                    .asSequence()
                    .map { it as SyePlayer }
                    .filterNot { it.released }
                    .forEach {
                        // The flags are set before stopPolling and releaseResources, so code that
                        // checks paused or pollPaused already sees the paused state while
                        // resources are being released. The "last poll" task is scheduled after
                        // polling has stopped.
                        it.paused = true
                        it.logger.info(it.tag, "onActivityPaused")
                        it.logger.info(it.tag, "pausePollThread")
                        it.pollPaused = true
                        it.stopPolling()
                        it.releaseResources()
                        it.schedule(PollTask(it, "last poll"))
                    }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        activity?.let {
            SyeAPI.logger.debug("LIFECYCLE_TEST", "onActivityResumed ${it.javaClass.simpleName}")
            SyeAPI.playerAssociation.getPlayers(it)
                    .asSequence()
                    .map { it as SyePlayer }
                    .filterNot {it.released}
                    .forEach {
                        it.logger.info(it.tag, "onActivtyResumed")
                        // Players released while the activity was paused are filtered out above
                        // and are not resumed.
                        it.resumePlayback()
                    }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        activity?.let {
            SyeAPI.logger.debug("LIFECYCLE_TEST", "onActivityDestroyed ${it.javaClass.simpleName}")
            val players = SyeAPI.playerAssociation.getPlayers(it)
            // getPlayers returns a live read-only view of the registry's set. A teardown that
            // fires the PlayerTeardownListener would remove the player from that same set, so the
            // loop iterates a snapshot copy instead.
            players.toList().forEach { it.teardown() }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        activity?.let {
            SyeAPI.logger.debug("LIFECYCLE_TEST", "onActivityStopped ${it.javaClass.simpleName}")
        }
    }
}
