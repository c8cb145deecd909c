/*
 * Reports what plays now; frame rate is num over den, e.g. 30000/1001.
 */
package com.valvovik.sye.syeClient.video;

/**
 * The video stream currently playing.
 */
public interface ISyeVideoStreamInfo {
    SyeVideoCodec getCodec();

    int getWidth();

    int getHeight();

    int getFramerateNum();

    int getFramerateDen();

    int getBitrate();
}
