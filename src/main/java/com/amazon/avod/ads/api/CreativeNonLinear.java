/*
 * Wraps one parsed non-linear node and keeps it only when it is an inline node. For an inline
 * node, the constructor classifies its resource as static, iframe or HTML in the same way Resource
 * does. It throws if no kind matches, and keeps only the inline node itself.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastResourceHTML;
import com.amazon.avod.ads.parser.vast.VastResourceIFrame;
import com.amazon.avod.ads.parser.vast.VastResourceStatic;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;

import java.util.Objects;

/**
 * Represents a Non-linear ad creative.
 */
public class CreativeNonLinear {

    public final VastInlineNonLinear mInlineNonLinear;

    public CreativeNonLinear(final AdHttpClient httpClient,
                      final CreativeNonLinearAds parent,
                      final VastWrapperNonLinear wrapper) {
        Objects.requireNonNull(httpClient);

        Objects.requireNonNull(wrapper);

        // Only inline non-linear nodes are examined; any other node is stored as null.
        if (wrapper instanceof VastInlineNonLinear) {
            mInlineNonLinear = (VastInlineNonLinear) wrapper;
            String contentType = null;
            ResourceType resourceType = null;
            String resourceContent = null;

            VastResource resource = mInlineNonLinear.mResource;
            // A static resource takes its content type from its creative type, while iframe and
            // HTML resources are fixed to text/html.
            if (resource instanceof VastResourceStatic) {
                resourceType = ResourceType.STATIC_URL;
                contentType = ((VastResourceStatic)resource).mCreativeType;
                resourceContent = ((VastResourceStatic)resource).mUri.toString();
            } else if (resource instanceof VastResourceIFrame){
                resourceType = ResourceType.IFRAME_URL;
                contentType = "text/html";
                resourceContent = ((VastResourceIFrame)resource).mUri.toString();
            } else if (resource instanceof VastResourceHTML){
                resourceType = ResourceType.HTML;
                contentType = "text/html";
                resourceContent = ((VastResourceHTML)resource).mHTML;
            }

            // Throws NullPointerException when the resource is missing or of another kind, or when
            // a required part of it is null.
            Objects.requireNonNull(resourceType);
            Objects.requireNonNull(contentType);
            Objects.requireNonNull(resourceContent);
        } else {
            mInlineNonLinear = null;
        }
    }

}
