package com.amazon.avod.qos.reporter;

/**
 * The type of the media track switched to or from.
 */
public enum TrackType {
    /**
     * Audio type.
     */
    Audio;
    
    @Override
    public String toString() {
        // The reported value is the constant name, so renaming a constant changes what gets
        // reported.
        return name();
    }
}
