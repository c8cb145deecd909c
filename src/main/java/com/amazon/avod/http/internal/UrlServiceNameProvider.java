package com.amazon.avod.http.internal;

import com.amazon.avod.http.MetricEventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Joiner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is a simple ServiceNameProvider that extracts a service name
 * from the Request's upstream URL.
 */
public class UrlServiceNameProvider implements MetricEventListener.ServiceNameProvider {

    /**
     * This pattern is used to strip meaningful parts of the api name from a getDataByTransform endpoint response.
     * Groups:
     * 1. recorded to allow this pattern to match any endpoint that may have a query parameter or not immediately after "getDataByTransform/v1/"
     * 2. capture everything after "getDataByTransform/v1/" up to the query string
     */
    public final Pattern mRemoteTransformApiNamePattern = Pattern.compile("//(.*/)?getDataByTransform/v1/([^?]+)/?\\?");

    /**
     * This pattern is used to strip meaningful parts of the api name from the upstream url to a maximum of
     * a "class/method" form.  This one strips off http://host/host/stage/service/version1/class/method & produce
     * class/method as the service name.
     * Groups:
     * 1. recorded to allow this pattern to match any endpoint that has N directories leading to it, including zero.
     * 2. capture class and method between optional trailing slash
     */
    public final Pattern mApiNamePattern = Pattern.compile("//(.*/)?([^/]+/[^/]+)/?\\?");

    /**
     * Returns null when neither pattern matches, for example a URL with no query string.
     */
    @Override
    public String getApiShortName(final Request<?> request) {
        final String url = request.mUrl.toString();
        // Transform endpoints take priority. "//h/x/getDataByTransform/v1/home/page?a=1" yields
        // "home/page".
        final Matcher remoteTransformResponseMatcher = mRemoteTransformApiNamePattern.matcher(url);
        if (remoteTransformResponseMatcher.find()) {
            return remoteTransformResponseMatcher.group(2);
        } else {
            final Matcher apiNameMatcher = mApiNamePattern.matcher(url);
            // "//h/stage/svc/v1/Catalog/getItem?a=1" yields the last two path segments,
            // "Catalog/getItem".
            if (apiNameMatcher.find()) {
                // Non-GET methods are prefixed, so a POST gives "POST-Catalog/getItem" and stays
                // distinct from the GET.
                return request.mMethod == Request.HttpMethod.GET ?
                        apiNameMatcher.group(2) :
                        Joiner.on('-').join(request.mMethod.name(), apiNameMatcher.group(2));
            }
        }
        return null;
    }
}
