/*
 * The offered channels arrive together as one list of ChannelIndex values.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex;

import java.util.List;

/**
 * Analog (CEA-608) caption channels on offer.
 */
public interface IClosedCaptionListener {
    void onAvailableClosedCaptionChannels(List<ChannelIndex> closedCaptionChannels);
}
