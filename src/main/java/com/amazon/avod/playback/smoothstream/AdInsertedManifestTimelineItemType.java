/*
 * Marks whether a timeline item is an ad break or main content.
 */
package com.amazon.avod.playback.smoothstream;

public enum AdInsertedManifestTimelineItemType
{
    AD,
    MAIN
}
