/*
 * The offered services arrive together as one list of ServiceIndex values.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex;

import java.util.List;

/**
 * Digital (CEA-708) caption services on offer.
 */
public interface IDTVClosedCaptionListener {
    void onAvailableDTVClosedCaptionServices(List<ServiceIndex> closedCaptionServices);
}
