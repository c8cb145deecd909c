/*
 * Describes one selectable rendition by size, bitrate and MIME type.
 */
package com.valvovik.sye.syeClient.video;

/**
 * A video track (rendition) offered by the channel.
 */
public interface ISyeVideoTrack {
    int getWidth();

    int getHeight();

    int getBitrate();

    String getMimeType();
}
