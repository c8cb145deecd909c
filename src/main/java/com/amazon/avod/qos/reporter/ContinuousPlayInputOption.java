package com.amazon.avod.qos.reporter;

/**
 * Stores what choice is made to the continuous play dialog.
 */
public enum ContinuousPlayInputOption {
    /**
     * Indicates that the user intended to hide the continuous play dialog
     */
    Hide,
    
    /**
     * Indicates that the user intended to follow the continuous play dialog
     */
    Follow
}
