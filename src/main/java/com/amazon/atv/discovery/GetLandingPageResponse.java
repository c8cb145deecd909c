/*
 * Models a response holding a required Page under the JSON key landingPage plus an optional map
 * from DebugType to lists of DebugAttribute. It is read from JSON by two parallel routes, a
 * Jackson tree walk and a streaming token walk. Both routes run inside a ServiceTypesProxy trace,
 * collect values in a mutable Builder, and check landingPage before the private constructor runs.
 * A field that fails with JsonContractException is logged through the proxy and skipped, so only a
 * failed or missing landingPage stops the result from being built.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
GetLandingPageResponse contains the landing page with associated metadata.
*/
public class GetLandingPageResponse {

    public final Page landingPage;

    /** Debugging attributes generated while serving the request */
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;


    /**
     * Reads the Builder once into final fields; the Builder is not stored, so reusing or editing
     * it later leaves this response untouched.
     */
    private GetLandingPageResponse(final Builder builder) {
        // Rejects an unset landingPage with a NullPointerException even when the Builder was
        // filled outside the Parser, which skips the parser's own check.
        this.landingPage = Preconditions.checkNotNull(builder.landingPage, "Unexpected null field: landingPage");
        // Turns a null map into Optional.absent(); the map is null when the key was missing, held
        // JSON null or failed to parse.
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } if (!(o instanceof GetLandingPageResponse)){
            return false;
        }

        final GetLandingPageResponse other = (GetLandingPageResponse)o;

        // Two responses are equal when their pages are equal and their debug Optionals hold equal
        // contents or are both absent.
        return
            Objects.equal(this.landingPage, other.landingPage) &&
            Objects.equal(this.debugAttributes, other.debugAttributes)
        ;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal responses always share a hash code.
        return Arrays.hashCode(new Object[]{landingPage, debugAttributes});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("landingPage", this.landingPage);
        helper.add("debugAttributes", this.debugAttributes);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetLandingPageResponse> {
        private final Page.Parser mPageParser;
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        /**
         * Builds the Page parser and the nested debug map parser once; each map key is parsed as a
         * DebugType enum and each value as a list of DebugAttribute.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mPageParser = new Page.Parser(objectMapper);
            mDebugAttributesParser = MapParser.newParser(
                new EnumParser<>(DebugType.class),
                ListParser.newParser(
                    new DebugAttribute.Parser(objectMapper)));
        }

        @Override
        public GetLandingPageResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Paired with endTrace in finally so a trace is closed on both normal return and
            // exception.
            final Object traceToken = proxy.beginTrace("GetLandingPageResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private GetLandingPageResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Fails before any work when the node is not a JSON object, such as an array or a
            // scalar.
            JsonParsingUtils.throwIfNotObject(node, GetLandingPageResponse.class.getSimpleName());
            final Builder builder = new Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "landingPage":
                        // An explicit JSON null leaves landingPage null, which the check after the
                        // loop treats the same as an absent key.
                        builder.landingPage = fieldNode.isNull() ? null : mPageParser.parse(fieldNode);
                        break;
    
                    case "debugAttributes":
                        builder.debugAttributes = fieldNode.isNull() ? null : mDebugAttributesParser.parse(fieldNode);
                        break;
                    default:
                        // Unknown fields are ignored.
                        break;
                    }
                } catch (final JsonContractException failure) {
                    // One failed field does not abort the object: the failure is reported, that
                    // field stays at its previous Builder value, and the loop continues with the
                    // next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(failure, fieldName + " failed to parse when parsing GetLandingPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Placed after the loop because landingPage may come before or after debugAttributes
            // in the object.
            JsonParsingUtils.checkNotNull(builder.landingPage, this, "landingPage");
            return new GetLandingPageResponse(builder);
        }        

        @Override
        public GetLandingPageResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("GetLandingPageResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
        
        private GetLandingPageResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have advanced the parser onto the object's START_OBJECT
            // token; this method does not call nextToken first.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (; JsonValidator.isInsideObject(parser.nextToken());) {
                // Ignores anything that is not a field name at this level; values are consumed
                // inside the switch, so the following token is normally the next field name.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();

                // Steps from the field name onto its value, which is where the sub-parsers and
                // skipChildren expect to start.
                parser.nextToken();
                final JsonToken val = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "landingPage":
                        // VALUE_NULL is one token and needs no further consuming; when landingPage
                        // appears twice, the later value replaces the earlier one.
                        builder.landingPage = val == JsonToken.VALUE_NULL ? null : mPageParser.parse(parser);
                        break;
    
                    case "debugAttributes":
                        builder.debugAttributes = val == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(parser);
                        break;
                    // skipChildren moves past a whole object or array to its closing token and
                    // leaves a scalar where it is, keeping the loop aligned on field names.
                    default:
                        // Unknown fields are skipped.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException failure) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(failure, fieldName + " failed to parse when parsing GetLandingPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.landingPage, this, "landingPage");
            return new GetLandingPageResponse(builder);
        }
    }

    /**
     * Mutable holder filled by Parser; a null field means the value was not supplied, and
     * landingPage must be set before construction succeeds.
     */
    public static class Builder {
    
        public Page landingPage;
    
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
    
    
        public Builder() {
            super();
        }
    }
}
