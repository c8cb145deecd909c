/*
 * AdditionalParams with no body and no query parameters, held as a single shared instance, so
 * GetPlaybackResourcesPlayerRequest sends a GET with only its fixed query fields.
 */
package com.amazon.avod.prs;

import java.util.Collections;
import java.util.Map;

public class NoAdditionalParams implements AdditionalParams {

    public static final NoAdditionalParams INSTANCE = new NoAdditionalParams();

    /**
     * The private constructor leaves INSTANCE as the only way to get this object.
     */
    private NoAdditionalParams() {
    }

    @Override
    public Map<String, String> getPostBodyParams() {
        return Collections.emptyMap();
    }

    @Override
    public boolean hasPostBodyParams() {
        return false;
    }

    @Override
    public Map<String, String> getQueryStringParams() {
        return Collections.emptyMap();
    }

    @Override
    public boolean hasQueryStringParams() {
        return false;
    }
}
