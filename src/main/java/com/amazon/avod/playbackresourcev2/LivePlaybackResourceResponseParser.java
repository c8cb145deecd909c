/*
 * Connects LivePlaybackResourceParser to the ServiceResponseParser base for one title, and chooses
 * the file name a response is saved under.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.URLUtils;
import com.amazon.bolthttp.Request;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

public class LivePlaybackResourceResponseParser extends ServiceResponseParser<PlaybackResourcesV2Wrapper> {
    public LivePlaybackResourceResponseParser(final String titleId, final boolean isFromValidationEndpoint) {
        super(new LivePlaybackResourceParser(titleId, isFromValidationEndpoint));
    }

    @Override
    @Nonnull
    public String getSaveFilename(final Request<PlaybackResourcesV2Wrapper> request) {
        final ImmutableMap<String, String> params = URLUtils.getRequestParameters(request);
        final StringBuilder stringBuilder = new StringBuilder();

        // Joins "prs" and the request's titleId parameter with a dash, dropping the titleId when
        // it is missing. So titleId abc gives prs-abc.json, and no titleId gives prs.json.
        Joiner dash = Joiner.on("-").skipNulls();
        final String name = dash.join("prs", params.get("titleId"));
        stringBuilder.append(name).append(".json");
        return stringBuilder.toString();
    }
}
