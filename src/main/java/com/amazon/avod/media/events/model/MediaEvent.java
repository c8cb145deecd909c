/*
 * Defines the contract every media event implements: it reports its category through
 * getMediaEventType, which Jackson leaves out of the event body, and null properties are omitted
 * when serializing.
 */
package com.amazon.avod.media.events.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.annotation.Nonnull;

/**
 * Consumable interface for all events.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface MediaEvent {
    /**
     * @return Indicates the type of this event.
     */
    @Nonnull
    @JsonIgnore
    MediaEventType getMediaEventType();

    /**
     * Jackson writes these by constant name, for example under "_type" in MediaEventEnvelop, so
     * renaming one changes the serialized output.
     */
    enum MediaEventType {
        Device,
        DeviceFulfillment,
        Network,
        Display,
        Audio,
        Weblab,
        PlayerHeuristic,
        Interface,
        Interaction,
        Remote,
        Error,
        Playback,
        Content,
        Download,
        Acquisition,
        TimedText,
        AdIdentifier,
        Diagnostic,
        Track,
        Failover,
        Bitstream,
        Stall,
        Player
    }
}
