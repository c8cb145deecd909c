package com.amazon.avod.json;

import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.bolthttp.Request;
import com.google.common.base.Charsets;

import java.util.Locale;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * Base parser for parsing a response from a service
 */
public abstract class ServiceResponseParser<T> extends StreamableJsonParser<T> implements Parser<T> {
    private final ServiceDebugConfig mDebugConfig;

    /**
     * Default constructor
     */
    public ServiceResponseParser(final JacksonJsonStreamParser<T> parser) {
        super(parser);
        // The debug setting is read once, when the parser is built.
        mDebugConfig = ServiceDebugConfig.SingletonHolder.INSTANCE;
    }

    /**
     * Do not use this method directly.  Instead, consider overriding the getSaveFilename to take advantage of the
     * easy persist methods.
     * @deprecated use {@link #getSaveFilename(Request)} and overriding the parse methods
     */
    @Deprecated
    public static void persistToDiskIfDebuggingEnabled(final JSONObject response,
                                                       final String format,
                                                       final Object... formatArgs) {
        // Static helpers read the singleton on every call instead.
        if (!ServiceDebugConfig.SingletonHolder.INSTANCE.shouldWriteServerResponseToDisk()) {
            return;
        }
        // Locale.US keeps formatted numbers in the file name the same on every device locale.
        ServiceResponsePersistence.persistToDisk(response.toString().getBytes(Charsets.UTF_8),
                                                 String.format(Locale.US, format, formatArgs));
    }

    /**
     * Do not use this method directly.  Instead, consider overriding the getSaveFilename to take advantage of the
     * easy persist methods.
     * @deprecated use {@link #getSaveFilename(Request)} and overriding the parse methods
     */
    @Deprecated
    public static void persistToDiskIfDebuggingEnabled(final byte[] object,
                                                       final String filename,
                                                       final Object... formatArgs) {
        if (!ServiceDebugConfig.SingletonHolder.INSTANCE.shouldWriteServerResponseToDisk()) {
            return;
        }
        // filename is a format string, filled from formatArgs.
        ServiceResponsePersistence.persistToDisk(object, String.format(Locale.US, filename, formatArgs));
    }

    @Override
    public final T parse(final Request<T> request, final Headers responseHeaders, final byte[] responseBody) throws Exception {
        // Persisting happens before parsing, so the body is saved even when parsing fails.
        if (mDebugConfig.shouldWriteServerResponseToDisk()) {
            // getSaveFilename is called only when persistence is enabled.
            ServiceResponsePersistence.persistToDisk(responseBody, getSaveFilename(request));
        }
        return parse(responseBody);
    }

    /**
     * Returns the filename to save the response to if persistToDisk is called with file
     * @return Desired save filename
     */
    public abstract String getSaveFilename(final Request<T> request);
}
