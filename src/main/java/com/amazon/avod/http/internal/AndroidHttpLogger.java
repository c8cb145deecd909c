/*
 * Logs HTTP request and response lines to the dev log. Each request line first goes through
 * transformRequestLine, which replaces any line starting with Authorization by a fixed
 * placeholder. Every line is then cut by splitLineToFit into pieces of at most 2048 characters.
 * Each piece is prefixed with the service short name, or with an empty string when no provider is
 * set.
 */
package com.amazon.avod.http.internal;

import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.HttpLogger;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class AndroidHttpLogger extends HttpLogger {
    private static final int MAX_LOG_CHUNK_SIZE = 2 * 1024;

    public MetricEventListener.ServiceNameProvider mServiceNameProvider;

    public final List<String> splitLineToFit(final String line) {
        // Capacity estimate: a 5000-character line gives 5000 / 2048 + 1 = 3 slots, matching the
        // pieces 0-2047, 2048-4095 and 4096-4999.
        final List<String> lines = Lists.newArrayListWithExpectedSize(line.length() / MAX_LOG_CHUNK_SIZE + 1);
        // An empty line yields an empty list, so logLines writes nothing for it.
        for (int i = 0; i < line.length(); i += MAX_LOG_CHUNK_SIZE) {
            lines.add(line.substring(i, Math.min(line.length(), i + MAX_LOG_CHUNK_SIZE)));
        }
        return lines;
    }

    // Hides the value of the authorization header
    public String transformRequestLine(final String requestLine) {
        String transformed = requestLine;
        if (requestLine.startsWith("Authorization")) {
            transformed = String.format(Locale.US, "%s: <REMOVED>", "Authorization");
        }
        return transformed;
    }

    /**
     * Writes the lines to the dev log, tagged with the service name when a provider is set, the
     * authorization header hidden and long lines split.
     */
    @Override
    public void logLines(final Request request, final List<String> requestLines, final List<String> responseLines) {
        final String name = mServiceNameProvider == null ? "" : mServiceNameProvider.getApiShortName(request);
        for (final String line : requestLines) {
            for (final String piece : splitLineToFit(transformRequestLine(line))) {
                DLog.devf("%s %s", name, piece);
            }
        }
        for (final String line : responseLines) {
            for (final String piece : splitLineToFit(line)) {
                DLog.devf("%s %s", name, piece);
            }
        }
    }
}
