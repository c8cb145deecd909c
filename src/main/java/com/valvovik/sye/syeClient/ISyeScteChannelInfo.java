/*
 * One object per entry of ISyePlayer.getAllScteChannelInfo, identified by number.
 */
package com.valvovik.sye.syeClient;

/**
 * An SCTE-35 signalling channel of the stream.
 */
public interface ISyeScteChannelInfo {
    int getChannelId();
}
