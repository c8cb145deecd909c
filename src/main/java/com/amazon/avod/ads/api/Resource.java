/*
 * Flattens a parsed VAST resource into a type, a content type and a content string. A static
 * resource gives its URI and declared creative type, an iframe resource its URI with text/html,
 * and an HTML resource its markup with text/html. Construction fails for any other input,
 * including null, and when a needed part is missing.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastResourceHTML;
import com.amazon.avod.ads.parser.vast.VastResourceIFrame;
import com.amazon.avod.ads.parser.vast.VastResourceStatic;
import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Represents the creative asset specified by the particular node. This could represent an image, HTML code
 * snippet or JavaScript.
 */
public class Resource {
    public final ResourceType mType;
    public final String mContentType;
    public final String mResourceContent;

    public Resource(final VastResource resource) {
        // instanceof is false for null, so a null resource falls through to the last branch.
        if (resource instanceof VastResourceStatic) {
            VastResourceStatic staticUrl = (VastResourceStatic)resource;
            this.mType = ResourceType.STATIC_URL;
            this.mContentType = staticUrl.mCreativeType;
            this.mResourceContent = staticUrl.mUri.toString();
        } else if (resource instanceof VastResourceIFrame){
            VastResourceIFrame iFrame = (VastResourceIFrame)resource;
            this.mType = ResourceType.IFRAME_URL;
            this.mContentType = "text/html";
            this.mResourceContent = iFrame.mUri.toString();
        } else if (resource instanceof VastResourceHTML){
            VastResourceHTML html = (VastResourceHTML)resource;
            this.mType = ResourceType.HTML;
            this.mContentType = "text/html";
            this.mResourceContent = html.mHTML;
        } else {
            this.mType = null;
            this.mContentType = null;
            this.mResourceContent = null;
        }

        // Also throws for a static resource without a creative type, or an HTML resource without
        // markup.
        Objects.requireNonNull(this.mType);
        Objects.requireNonNull(this.mContentType);
        Objects.requireNonNull(this.mResourceContent);
    }

    @Override
    public String toString() {
        // Leaves out mResourceContent, which may hold a URI or a whole HTML snippet.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(Resource.class);
        toStringHelper.add("Resource Type", this.mType);
        toStringHelper.add("Content Type", this.mContentType);

        return toStringHelper.toString();
    }
}
