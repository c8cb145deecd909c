package com.amazon.avod.ads.parser.vmap;

/** Defines supported tracking event types */
public enum VmapTrackingEventType {
    /**
     * Names are lowercase. name() and valueOf() use exactly this spelling.
     */
    breakStart, breakEnd, error;
}
