/*
 * Supplies extra request parameters as two string maps, one for the query string and one for the
 * POST body, each with its own has-check.
 */
package com.amazon.avod.prs;

import java.util.Map;

public interface AdditionalParams {
    Map<String, String> getQueryStringParams();
    Map<String, String> getPostBodyParams();
    boolean hasQueryStringParams();
    boolean hasPostBodyParams();
}
