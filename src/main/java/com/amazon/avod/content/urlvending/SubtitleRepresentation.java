package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * List of possible subtitle representations.
 *
 */
public enum SubtitleRepresentation {

    /**
     * Subtitles are not available in the manifest nor in the stream.
     */
    NotInManifestNorStream("NotInManifestNorStream"),
	
    /**
     * Subtitles are available in a separate stream which is described in the manifest.
     */
    SeparateStreamInManifest("SeparateStreamInManifest"),
    
    /**
     * Subtitles are embedded in the stream.
     */
    EmbeddedInStream("EmbeddedInStream"),
    
    /**
     * Subtitles are burnt-in in the stream.
     */
    BurnedIn("BurnedIn"),
    
    /**
     * Unknown subtitle representation.
     */
    Unknown("Unknown")
    ;

    /** The string value. */
    public final String strValue;

    /**
     * Private constructor.
     * 
     * @param value to use
     */
    SubtitleRepresentation(final String value) {
        strValue = value;
    }

    /**
     * Get an instance by its string representation.
     * 
     * @param value string value of the subtitle representation
     * @return the matching subtitle representation, or null if none matches
     */
    @JsonCreator
    public static SubtitleRepresentation forValue(final String value) {
        // A null value returns null instead of throwing. Unmatched strings also return null, not
        // Unknown.
        if (value == null) {
            return null;
        }
        SubtitleRepresentation[] kinds = SubtitleRepresentation.values();

        for (SubtitleRepresentation rep : kinds) {
            // Matching ignores case, so "burnedin" gives BurnedIn.
            if (value.equalsIgnoreCase(rep.getValue())) {
                return rep;
            }
        }

        return null;
    }

    /**
     * @return the string value of this subtitle representation
     */
    @JsonValue
    public String getValue() {
        // Used as the JSON form. Each value equals its constant name, so forValue reads back what
        // this writes.
        return strValue;
    }

}
