/*
 * Each callback names the egress by integer id, so allocation, contact and first-frame events can
 * be matched up.
 */
package com.valvovik.sye.syeClient.playerListeners;

/**
 * Egress (edge server) allocation and contact, and the time to first frame.
 */
public interface IEgressInfoListener {
    void onEgressAllocated(int egressId);

    void onEgressContact(int egressId);

    void onTimeToFirstFrame(int egressId, int frameTime);
}
