package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Collects the lines logged by an {@link HttpLoggingInterceptor} and flushes them,
 * split into request and response lines, to an implementation-specific log.
 */
public abstract class HttpLogger implements HttpLoggingInterceptor.Logger {
    /**
     * Lines accumulate across log() calls until flush() clears them.
     */
    public final List<String> mLines;

    public HttpLogger() {
        mLines = new ArrayList<>();
    }

    /**
     * Call to flush the logged lines to an implementation-specific log.
     *
     * @param request The {@link Request} that created the set of log lines.
     */
    public final void flush(final Request request) {
        Preconditions.checkNotNull(request, "request");
        final List<String> requestLines = new ArrayList<>(mLines.size());
        final List<String> responseLines = new ArrayList<>(mLines.size());
        // Lines up to and including the first one starting with "--> END" are request lines, and
        // all later lines are response lines. Without such a line, every line is a request line
        // and the response list is empty.
        List<String> currentList = requestLines;
        for (final String line : mLines) {
            // log() rejects nulls, so this only skips nulls added to the list some other way.
            if (line == null) {
                continue;
            }
            currentList.add(line);
            if (line.startsWith("--> END")) {
                currentList = responseLines;
            }
        }
        logLines(request, requestLines, responseLines);
        // Cleared after logLines, so if logLines throws, the lines remain and are flushed again
        // next time.
        mLines.clear();
    }

    @Override
    public final void log(final String message) {
        mLines.add(Preconditions.checkNotNull(message, "message"));
    }

    /**
     * Implementation log output of all request and response log lines.
     *
     * @param request The {@link Request} that created the set of log lines.
     * @param requestLines A list of {@link String}s describing the request.
     * @param responseLines A list of {@link String}s describing the response.
     */
    public abstract void logLines(
            Request request,
            List<String> requestLines,
            List<String> responseLines);
}
