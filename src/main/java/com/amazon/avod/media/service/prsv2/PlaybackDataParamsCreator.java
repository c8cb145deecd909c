/*
 * Creates an empty parameter object for a playback data request; each create() returns a new
 * PlaybackDataParams, whose private constructor keeps creation inside this file.
 */
package com.amazon.avod.media.service.prsv2;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.prs.ResourceParams;
import com.amazon.avod.prs.ResourceParamsCreator;

import javax.annotation.concurrent.Immutable;

public class PlaybackDataParamsCreator implements ResourceParamsCreator
{
    @Override
    public ResourceParams create() throws ContentException
    {
        return new PlaybackDataParams();
    }

    @Immutable
    public static class PlaybackDataParams implements ResourceParams
    {
        private PlaybackDataParams()
        {
        }
    }
}
