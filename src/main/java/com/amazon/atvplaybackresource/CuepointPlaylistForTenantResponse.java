/*
 * Pairs an optional CuepointPlaylist with an optional PRSException, read from a JSON object's
 * "cuepoints" and "error" keys. Parsing hands each value to a nested parser created once in the
 * constructor from the same ObjectMapper, so the nested objects follow their own types' rules. As
 * with the other response types, a mutable Builder collects the values and the constructor wraps
 * each in a Guava Optional, so a missing or JSON-null key becomes absent. The parse overloads run
 * inside a trace begun and ended through the ServiceTypesProxy singleton, and a contract failure
 * on either key is reported there while parsing continues.
 */
package com.amazon.atvplaybackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class CuepointPlaylistForTenantResponse {

    /* fields */
    @Nonnull
    public final Optional<CuepointPlaylist> cuepoints;
    @Nonnull
    public final Optional<PRSException> error;

    /**
     * Both fields come out non-null Optionals; nothing here forces exactly one of cuepoints or
     * error to be present, and both may be set or both absent.
     */
    public CuepointPlaylistForTenantResponse(@Nonnull final Builder builder) {
        this.cuepoints = Optional.fromNullable(builder.cuepoints);
        this.error = Optional.fromNullable(builder.error);
    }

    /**
     * Written to by the parsers; a field left null means the key was absent, JSON null, or its
     * nested parse failed.
     */
    public static class Builder {
        public CuepointPlaylist cuepoints;
        public PRSException error;
    }


    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        // Equal only to another response whose cuepoints and error Optionals match by value, which
        // relies on the equals of the nested types.
        if (!(other instanceof CuepointPlaylistForTenantResponse)) {
            return false;
        }
        final CuepointPlaylistForTenantResponse rhs = (CuepointPlaylistForTenantResponse)other;
        return true
         && Objects.equal(this.cuepoints, rhs.cuepoints)
         && Objects.equal(this.error, rhs.error)
        ;
    }

    @Override
    public int hashCode() {
        // Hashes cuepoints then error, the same fields equals compares, so the result depends on
        // the nested types' hashCode.
        return Arrays.hashCode(new Object[] {
          this.cuepoints,
          this.error,
        });
    }

    @Override
    public String toString() {
        // Absent fields print as Optional.absent(); present ones print through the nested types'
        // toString.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("cuepoints", this.cuepoints);
        helper.add("error", this.error);
        return helper.toString();
    }

    /**
     * Nested parsers are built once per Parser and reused for every call, sharing the ObjectMapper
     * passed in.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistForTenantResponse> {
        @Nonnull
        private final CuepointPlaylist.Parser mCuepointPlaylistParser;
        @Nonnull
        private final PRSException.Parser mPRSExceptionParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mCuepointPlaylistParser = new CuepointPlaylist.Parser(mapper);
            this.mPRSExceptionParser = new PRSException.Parser(mapper);
        }

        private CuepointPlaylistForTenantResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must be on START_OBJECT when called, or the check throws before anything
            // is read.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Ends the loop once isInsideObject rejects a token and returns the builder as it
                // stands.
                if (!JsonValidator.isInsideObject(token))
                {
                    break;
                }

                // only care about field names
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value, so for "cuepoints": {...} currentToken is START_OBJECT,
                // which is where the nested parser expects to start.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try  {
                    switch(fieldName){
                        case "cuepoints":
                            // A JSON null skips the nested parser and stores null; otherwise
                            // CuepointPlaylist.Parser consumes the whole nested value.
                            builder.cuepoints = (currentToken == JsonToken.VALUE_NULL) ? null : mCuepointPlaylistParser.parse(parser);
                            break;
                        case "error":
                            // Same rule for error; a repeated key replaces whatever an earlier
                            // occurrence stored.
                            builder.error = (currentToken == JsonToken.VALUE_NULL) ? null : mPRSExceptionParser.parse(parser);
                            break;
                        default:
                            // For an unknown key holding an object or array, skipChildren moves
                            // past its matching end token; for a scalar it does nothing, so the
                            // next nextToken reaches the following field name.
                            parser.skipChildren();
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException ex) {
                    // The failure is logged and the loop goes on, so a bad cuepoints or error
                    // value leaves just that field absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName +  " failed to parse when parsing CuepointPlaylistForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CuepointPlaylistForTenantResponse(builder);
        }

        private CuepointPlaylistForTenantResponse parseInternal(@Nonnull final JsonNode tree) throws JsonContractException, IOException {
            // Throws unless the node is an object, then walks its field names; unknown names fall
            // through the switch, since the tree needs no skipping.
            JsonParsingUtils.throwIfNotObject(tree, "CuepointPlaylistForTenantResponse");
            final Builder builder = new Builder();

            final Iterator<String> iter = tree.fieldNames();
            while(iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode currentTree = tree.get(fieldName);

                try  {
                    switch(fieldName){
                        case "cuepoints":
                            // Each key's subtree goes to the matching nested parser; a null node
                            // stores null, which becomes absent.
                            builder.cuepoints = currentTree.isNull() ? null : mCuepointPlaylistParser.parse(currentTree);
                            break;
                        case "error":
                            builder.error = currentTree.isNull() ? null : mPRSExceptionParser.parse(currentTree);
                            break;
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CuepointPlaylistForTenantResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CuepointPlaylistForTenantResponse(builder);
        }

        @Override
        public CuepointPlaylistForTenantResponse parse(@Nonnull final JsonParser parser) throws JsonContractException, JsonParseException, IOException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when a nested parser throws.
            Object token = proxy.beginTrace("CuepointPlaylistForTenantResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public CuepointPlaylistForTenantResponse parse(@Nonnull final JsonNode parser) throws JsonContractException, IOException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same flow as the streaming overload, under the ParseTree trace label.
            Object token = proxy.beginTrace("CuepointPlaylistForTenantResponse:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
