/*
 * Constant names are spelled to match the event attribute values, including case, so renaming one
 * changes which text it matches.
 */
package com.amazon.avod.ads.parser.vast;

/**
 * Tracking event names of a VAST document, spelled as in its "event" attribute, plus the
 * player's own live tracking events.
 */
public enum VastTrackingEventType {
    creativeView,
    start,
    /**
     * When the event has no offset of its own, Beacon.getOffset gives these three quartiles fixed
     * fractions of the ad: 0.25, 0.5 and 0.75.
     */
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    rewind,
    resume,
    fullscreen,
    exitFullscreen,
    expand,
    collapse,
    acceptInvitation,
    acceptInvitationLinear,
    closeLinear,
    close,
    skip,
    progress,
    impression,
    AloysiusAdBreakStop,
    auditPingEvent,
    unSpecifiedLiveAdTrackingEvent
}
