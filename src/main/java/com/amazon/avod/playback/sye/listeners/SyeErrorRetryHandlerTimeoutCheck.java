/*
 * Runnable that checks, when run, whether the handler's player has reached the Playing state. If
 * not, it logs the current state and has the handler move on to the next domain or fallback. In
 * either case it then cancels and clears the handler's pending retry timeout future.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;

import java.util.concurrent.ScheduledFuture;

 final public class SyeErrorRetryHandlerTimeoutCheck implements Runnable {
	public final SyeErrorRetryHandler handler;
	public final SyePlayerError playerError;
	public final String message;

	@Override
	public final void run() {
		SyeErrorRetryHandler handler = this.handler;
		if (handler.mSyePlayer.getPlayerState() != SyePlayerState.Playing) {
			DLog.warnf("SyeErrorRetryHandler#setErrorHandleTimeout playerState is not Playing %s",
					handler.mSyePlayer.getPlayerState());
			handler.playNextDomainOrFallback();
		}
		ScheduledFuture retryTimeoutFuture = handler.mRetryTimeoutFuture;
		if (retryTimeoutFuture != null) {
			// cancel(true) also interrupts the task if it is still running.
			retryTimeoutFuture.cancel(true);
			handler.mRetryTimeoutFuture = null;
		}
	}

	public SyeErrorRetryHandlerTimeoutCheck(SyeErrorRetryHandler handler, SyePlayerError playerError, String message) {
		this.handler = handler;
		this.playerError = playerError;
		this.message = message;
	}
}
