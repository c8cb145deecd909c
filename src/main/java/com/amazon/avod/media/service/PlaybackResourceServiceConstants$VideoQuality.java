package com.amazon.avod.media.service;

/**
 * Specification of the maximum video resolution supported by player.
 */
public enum PlaybackResourceServiceConstants$VideoQuality {
    /**
     * Indicates that player supports standard definition(SD) videos only.
     */
    SD,

    /**
     * Indicates that player supports up to high definition(HD) content only.
     */
    HD,
    /**
     * Indicates that player supports ultra high definition(UHD) content.
     */
    UHD,
}
