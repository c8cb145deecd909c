/*
 * Adapts the DRM license stream parser to the generic service response parser for one title id and
 * names the file a response is saved to.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.URLUtils;
import com.amazon.bolthttp.Request;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

public class DrmLicenseResponseParser extends ServiceResponseParser<PlaybackResourcesV2Wrapper>
{
    public DrmLicenseResponseParser(final String titleId)
    {
        super(new DrmLicenseResourceParser(titleId));
    }

    @Override
    public String getSaveFilename(final Request<PlaybackResourcesV2Wrapper> request)
    {
        // skipNulls drops a missing titleId parameter: titleId=abc gives prs-abc.json, and no
        // titleId gives prs.json.
        final Joiner joiner = Joiner.on("-").skipNulls();

        final ImmutableMap<String, String> args = URLUtils.getRequestParameters(request);

        final StringBuilder builder = new StringBuilder();

        builder.append(joiner.join("prs", args.get("titleId")));

        builder.append(".json");
        return builder.toString();
    }
}
