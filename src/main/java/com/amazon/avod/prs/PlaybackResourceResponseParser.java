/*
 * Parses GetPlaybackResources responses into PlaybackResourcesWrapper by handing
 * PlaybackResourceParser to ServiceResponseParser, and names saved responses after the request's
 * titleId.
 */
package com.amazon.avod.prs;

import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.playbackresource.PlaybackResourceParser;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.URLUtils;
import com.amazon.bolthttp.Request;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

public class PlaybackResourceResponseParser extends ServiceResponseParser<PlaybackResourcesWrapper> {

    public PlaybackResourceResponseParser() {
        super(new PlaybackResourceParser());
    }

    @Override
    public String getSaveFilename(final Request<PlaybackResourcesWrapper> request) {
        final ImmutableMap<String, String> params = URLUtils.getRequestParameters(request);
        // titleId X gives "prs-X.json"; with no titleId parameter, skipNulls drops the missing
        // value and the name is "prs.json".
        return new StringBuilder()
                .append(Joiner.on('-').skipNulls().join("prs", params.get("titleId")))
                .append(".json")
                .toString();
    }
}
