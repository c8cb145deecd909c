/*
 * Runnable run when the egress timeout elapses. If the forwarder has already contacted egress, it
 * does nothing. Otherwise it logs a warning and reports a startup error for the current SYE
 * domain's consumption ID.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;

 final public class SyeEventForwarderEgressTimeout implements Runnable {
	
	public final SyeEventForwarder forwarder;
	
	@Override
	public final void run() {
		SyeEventForwarder forwarder = this.forwarder;
		if (forwarder.mHasContactedEgress) {
			return;
		}
		DLog.warnf("SyeEventForwarder#onEgressAllocated, EgressAllocated failed within timeout");
		forwarder.mErrorTerminationHandler.handleStartupError(forwarder.mSyeDomainVendingMachine.currentSyeDomain().consumptionId);
	}
	public SyeEventForwarderEgressTimeout(SyeEventForwarder forwarder) {
		this.forwarder = forwarder;
	}
}
