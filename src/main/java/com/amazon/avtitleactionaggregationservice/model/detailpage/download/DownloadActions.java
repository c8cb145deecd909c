/*
 * Wraps an optional list of Download actions and reads it from JSON under the single key
 * downloadActions. Parser wraps a Download.Parser in a ListParser, so each array element is handed
 * to the Download parser. The streaming route and the tree route both collect into a Builder and
 * then freeze it into an immutable DownloadActions. A null or missing key, or a list whose parse
 * raises JsonContractException, leaves the list absent instead of failing the whole object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.download;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** Model holding a list of download actions. */
public class DownloadActions {
    /**
     * Absent when the key was missing, null in JSON, or failed to parse as a whole; never a null
     * reference.
     */
    public final Optional<ImmutableList<Download>> downloadActions;

    /** Private because this class can only be built with its {@link DownloadActions.Builder}. */
    private DownloadActions(@Nonnull final DownloadActions.Builder builder) {
        // fromNullable turns a builder slot still at null into Optional.absent().
        this.downloadActions = Optional.fromNullable(builder.downloadActions);
    }

    /** This is a builder for {@link DownloadActions}. */
    public static class Builder {
        /**
         * Set only by Parser; stays null until a non-null downloadActions value parses.
         */
        public ImmutableList<Download> downloadActions;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DownloadActions)) {
            return false;
        }

        DownloadActions other = (DownloadActions) o;
        // Compares the Optional wrappers, so two instances with absent lists are equal.
        return Objects.equal(this.downloadActions, other.downloadActions);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.downloadActions,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("downloadActions", downloadActions)
                .toString();
    }

    /** Provides a parser implementation of {@link DownloadActions}. */
    public static class Parser extends JacksonJsonParserBase<DownloadActions> {
        private final ListParser<Download> mDownloadActionsListParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The Download.Parser shares this Parser's ObjectMapper and is created once, so every
            // list element is read by the same instance.
            mDownloadActionsListParser = ListParser.newParser(new Download.Parser(objectMapper));
        }

        @Nonnull
        @Override
        public DownloadActions parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, closing the trace whether parseInternal returns or throws.
            Object trace = proxy.beginTrace("DownloadActions:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public DownloadActions parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("DownloadActions:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private DownloadActions parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            DownloadActions.Builder builder = new DownloadActions.Builder();
            // Requires jp to sit on START_OBJECT when called, so the caller must advance the
            // parser onto the object first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = jp.getCurrentName();
                // Steps onto the value, so the null check sees VALUE_NULL and the list parser
                // starts at the array token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "downloadActions": {
                            // Example: {"downloadActions": null} stores null and yields an absent
                            // list; if the key appears twice, the later value replaces the
                            // earlier.
                            builder.downloadActions = (currentToken != JsonToken.VALUE_NULL) ? mDownloadActionsListParser.parse(jp) : null;
                            break;

                        }
                        default: {
                            // Skips a nested object or array under any other key in one step,
                            // keeping the loop aligned on field names.
                            jp.skipChildren();
                        }
                    }
                } catch(JsonContractException e) {
                    // A contract failure anywhere in the list is reported through the proxy and
                    // the whole list field stays unset; IOException and JsonParseException still
                    // propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                    fieldName + " failed to parse when parsing DownloadActions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadActions(builder);
        }

        @Nonnull
        private DownloadActions parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            // Fails fast on a non-object node and names DownloadActions in the error.
            JsonParsingUtils.throwIfNotObject(json, "DownloadActions");
            DownloadActions.Builder builder = new DownloadActions.Builder();
            Iterator<String> iter = json.fieldNames();
            while (iter.hasNext()) {
                String fieldName = iter.next();
                JsonNode field = json.get(fieldName);
                try {
                    switch (fieldName) {
                        // Any other key matches no case and is ignored; the tree needs no
                        // skipping.
                        case "downloadActions": {
                            builder.downloadActions = !field.isNull() ? mDownloadActionsListParser.parse(field) : null;
                            break;

                        }
                    }
                } catch(JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                    fieldName + " failed to parse when parsing DownloadActions so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadActions(builder);
        }
    }

}
