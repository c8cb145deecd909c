/*
 * Runnable run when the AIS timeout elapses: it logs a warning and reports a midstream error for
 * the consumption ID of the forwarder's current SYE domain. It then cancels and clears the
 * forwarder's stored AIS timeout future.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;

import java.util.concurrent.ScheduledFuture;

final public class SyeEventForwarderAisTimeout implements Runnable {
	public final SyeEventForwarder forwarder;
	@Override
	public final void run() {
		SyeEventForwarder forwarder = this.forwarder;
		DLog.warnf("SyeEventForwarder#setAISHandleTimeout, AIS timeout");
		forwarder.mErrorTerminationHandler.handleMidstreamError(forwarder.mSyeDomainVendingMachine.currentSyeDomain().consumptionId);
        
		ScheduledFuture aisTimeoutFuture = forwarder.mAISTimeoutFuture;
		if (aisTimeoutFuture != null) {
			aisTimeoutFuture.cancel(true);
			// Cleared so a later check finds no AIS timeout pending.
			forwarder.mAISTimeoutFuture = null;
		}
	}
	public SyeEventForwarderAisTimeout(SyeEventForwarder forwarder) {
		this.forwarder = forwarder;
	}	
}
