/*
 * Pairs one parsed VAST tracking event with the HTTP client that delivers it. getOffset places the
 * event in the ad's timeline. sendEvent delivers it with its macros filled in. pingEvent and
 * execute hit the raw URI, and execute logs failures instead of throwing them.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tracking event of an ad to be sent at a point of its playback.
 */
public class Beacon {
    public final VastTracking mVastEvent;
    public final AdHttpClient mHttpClient;

    public Beacon(@Nonnull final VastTracking vastEvent, @Nonnull final AdHttpClient httpClient) {
        mVastEvent = Preconditions.checkNotNull(vastEvent, "vastEvent");
        mHttpClient = Preconditions.checkNotNull(httpClient, "httpClient");
    }

    /**
     * @return the event's own offset, else the quartile's share of the ad, else null.
     */
    @Nullable
    public Offset getOffset() {
        // An explicit offset on the event always wins over the quartile defaults.
        if (mVastEvent.mOffset != null) {
            return new Offset(mVastEvent.mOffset);
        }
        // Quartile events map to fractions of the ad. For a 20 second ad, midpoint's 0.5 falls at
        // 10 seconds. Any other event without its own offset gives null.
        switch (mVastEvent.mEventType) {
            case firstQuartile:
                return new Offset(0.25f);
            case midpoint:
                return new Offset(0.5f);
            case thirdQuartile:
                return new Offset(0.75f);
            default:
                return null;
        }
    }

    /**
     * Sends the event with the VAST macros filled in.
     */
    public void sendEvent(@Nullable final Duration playHead, @Nullable final URI assetUri,
            @Nullable final String consumptionId) throws AdNetworkException {
        // playHead, assetUri and consumptionId may each be null and are passed on as given; the
        // fourth argument is always null here.
        mHttpClient.sendVastBeacon(mVastEvent.mUri, playHead, assetUri, null, consumptionId);
    }

    /**
     * Pings the event's URI as it is, without macros.
     */
    public void pingEvent() throws AdNetworkException {
        try {
            // The retry count and timeout come from the client's own parameters, so every beacon
            // ping follows the same configured policy.
            mHttpClient.pingHttpServer(mVastEvent.mUri.toURL(), mHttpClient.mParameters.getBeaconRetries(),
                    mHttpClient.mParameters.getBeaconTimeout());
        } catch (final MalformedURLException | IllegalArgumentException e) {
            throw new AdNetworkException(e);
        }
    }

    /**
     * Pings the event's URI as it is; a failure is logged, not thrown.
     */
    public void execute() {
        try {
            pingEvent();
        } catch (final AdNetworkException e) {
            // Only AdNetworkException is caught. It is logged with the URI, so a failed ping does
            // not reach the caller.
            DLog.exceptionf(e, "Failure to send beacon %s", mVastEvent.mUri);
        }
    }
}
