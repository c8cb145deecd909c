/*
 * Runnable that asks the handler's SYE player to resume playback; any exception from that call is
 * caught and only logged, so it never propagates out of run() to whatever executes this task.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;

/** Resumes playback on the handler's player, logging any failure. */
public final class SyeErrorRetryHandlerPlayResume implements Runnable {
	public final SyeErrorRetryHandler handler;
    @Override
	public final void run() {
		SyeErrorRetryHandler handler = this.handler;
		try {
            handler.mSyePlayer.playResume();
        } catch (final Exception e) {
            DLog.logf("failed to playResume() : %s", e.getMessage());
        }
	}

	public SyeErrorRetryHandlerPlayResume(final SyeErrorRetryHandler handler) {
		this.handler = handler;
	}
}
