/*
 * Carries one optional adParameters string taken from a JSON request object, and parses it from
 * either a Jackson streaming parser or a JsonNode tree. Each parse path writes into a mutable
 * Builder and then builds the immutable object, where Optional.fromNullable turns an unset or
 * JSON-null value into absent. Both public parse overloads wrap their private parseInternal
 * counterpart in a trace opened and closed through the ServiceTypesProxy singleton. Keys other
 * than adParameters are ignored, and a value that breaks its contract is reported to that proxy
 * rather than thrown.
 */
package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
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

public class CuepointPlaylistForTenantRequest {

    /* fields */
    @Nonnull
    public final Optional<String> adParameters;

    /**
     * adParameters is never null after construction; a null in the builder becomes
     * Optional.absent().
     */
    public CuepointPlaylistForTenantRequest(@Nonnull final Builder builder) {
        this.adParameters = Optional.fromNullable(builder.adParameters);
    }

    /**
     * Filled by the parsers; stays null when the key is missing, JSON null, or fails to parse.
     */
    public static class Builder {
        public String adParameters;
    }


    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        // Equality depends on the single Optional, compared by value, so two requests with absent
        // adParameters are equal.
        if (!(other instanceof CuepointPlaylistForTenantRequest)) {
            return false;
        }
        final CuepointPlaylistForTenantRequest rhs = (CuepointPlaylistForTenantRequest)other;
        return true
         && Objects.equal(this.adParameters, rhs.adParameters)
        ;
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, keeping equal requests on equal hashes.
        return Arrays.hashCode(new Object[] {
          this.adParameters,
        });
    }

    @Override
    public String toString() {
        // An absent value prints as Optional.absent() rather than being left out.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("adParameters", this.adParameters);
        return helper.toString();
    }

    /**
     * Holds the shared StringParser instance; the ObjectMapper goes to the base class.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistForTenantRequest> {
        @Nonnull
        private final SimpleParsers.StringParser mstringTargetParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
        }

        private CuepointPlaylistForTenantRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the parser positioned on START_OBJECT and throws otherwise, before reading
            // any further token.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // Exits once isInsideObject rejects a token, leaving the builder with whatever was
                // read.
                if (!JsonValidator.isInsideObject(token))
                {
                    break;
                }

                // only care about field names
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps onto the value so currentToken describes it, e.g. VALUE_STRING for
                // "adParameters": "x=1".
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try  {
                    switch(fieldName){
                        case "adParameters":
                            // JSON null is kept as null without calling the string parser; a
                            // repeated key overwrites the earlier value.
                            builder.adParameters = (currentToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                            break;
                        default:
                            // For an object or array value under an unknown key, skipChildren
                            // jumps past its matching end token; for a scalar it does nothing, so
                            // the loop resumes at the next field name.
                            parser.skipChildren();
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException ex) {
                    // The failure is logged and the loop continues, so a bad adParameters value
                    // yields an absent field instead of an exception.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName +  " failed to parse when parsing CuepointPlaylistForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CuepointPlaylistForTenantRequest(builder);
        }

        private CuepointPlaylistForTenantRequest parseInternal(@Nonnull final JsonNode tree) throws JsonContractException, IOException {
            // Rejects a non-object node up front, then walks its field names; unmatched names need
            // no skipping because the whole tree is already built.
            JsonParsingUtils.throwIfNotObject(tree, "CuepointPlaylistForTenantRequest");
            final Builder builder = new Builder();

            final Iterator<String> iter = tree.fieldNames();
            while(iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode currentTree = tree.get(fieldName);

                try  {
                    switch(fieldName){
                        case "adParameters":
                            // Same null handling as the streaming path: a null node yields null
                            // and so an absent Optional.
                            builder.adParameters = currentTree.isNull() ? null : mstringTargetParser.parse(currentTree);
                            break;
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing CuepointPlaylistForTenantRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new CuepointPlaylistForTenantRequest(builder);
        }

        @Override
        public CuepointPlaylistForTenantRequest parse(@Nonnull final JsonParser parser) throws JsonContractException, JsonParseException, IOException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace token is released in finally, so the trace closes even when parsing
            // throws.
            Object token = proxy.beginTrace("CuepointPlaylistForTenantRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public CuepointPlaylistForTenantRequest parse(@Nonnull final JsonNode parser) throws JsonContractException, IOException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Mirrors the streaming overload under the ParseTree trace label.
            Object token = proxy.beginTrace("CuepointPlaylistForTenantRequest:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
