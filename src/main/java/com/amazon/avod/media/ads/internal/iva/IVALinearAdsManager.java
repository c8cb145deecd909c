package com.amazon.avod.media.ads.internal.iva;

import com.amazon.avod.ads.api.livetracking.Extension;
import com.amazon.avod.ads.parser.vast.IVAVastExtension;

/**
 * Manages IVA SIMID creatives for linear ads when the IVA VAST extension is available.
 */
public interface IVALinearAdsManager {
    /**
     * Ends all creatives and stops listening to playback events. Only the first call has an effect.
     */
    void deInit();

    /**
     *  Return whether a particular VAST extension is supported by this implementation
     *
     * @param vastExtension to be examined
     * @return true if supported
     */
    boolean isExtensionSupported(Extension vastExtension);

    /**
     * Receive the IVA VAST extension by various clients when available.
     */
    void onExtensionReceived(IVAVastExtension ivaVastExtension);

    /**
     * Creates a SIMID player for the given ad id and preloads its creative into the IVA container.
     *
     * @param adId id used to index the creative
     * @param ivaVastExtension extension the creative parameters are built from
     * @param assetPositionMs start position of the ad in milliseconds
     * @param assetDurationMs duration of the ad in milliseconds
     */
    void preloadCreative(String adId, IVAVastExtension ivaVastExtension, long assetPositionMs,
                         long assetDurationMs);

    /**
     * Start creative for the specified adId. The creative must already be preloaded with
     * preloadCreative(...), otherwise only a warning is logged.
     *
     * Only one ad is allowed for start creative at a time, no parallel ads supported.
     * When new ad starts the creative manually, previous ad that was also started by starting
     * creative will automatically be ended.
     */
    void startCreative(String adId);

    /**
     * Ends the creative for the given ad id and removes its player. Does nothing but log a
     * warning if no player exists for the id.
     */
    void endCreative(String adId);
}
