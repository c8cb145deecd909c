/*
 * Models a response whose own required field is a PageBase under the JSON key page, extending
 * BaseResponse, which receives the debugAttributes map through the shared Builder. A Parser reads
 * it either from a Jackson tree or from a streaming parser, in each case inside a
 * ServiceTypesProxy trace. Both routes fill a Builder that extends BaseResponse.Builder, check
 * page, then pass the Builder to the private constructor, which hands it to BaseResponse first.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
GetPageResponse contains the requested page and associated metadata.
*/
public class GetPageResponse extends BaseResponse {

    public final PageBase page;


    /**
     * Calls super(builder) first so BaseResponse takes its part of the Builder, including
     * debugAttributes, before page is set here.
     */
    private GetPageResponse(final Builder builder) {
        super(builder);
        // Throws a NullPointerException with this message when page is null, guarding Builders
        // filled outside the Parser.
        this.page = Preconditions.checkNotNull(builder.page, "Unexpected null field: page");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } if (!(o instanceof GetPageResponse)){
            return false;
        }

        final GetPageResponse other = (GetPageResponse)o;

        // Delegates inherited state to BaseResponse.equals, then requires equal pages.
        return
            super.equals(o) &&
            Objects.equal(this.page, other.page)
        ;
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash and page into one array hash, mirroring the two parts equals
        // compares.
        return Arrays.hashCode(new Object[]{super.hashCode(), page});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("page", this.page);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<GetPageResponse> {
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;
        private final PageBase.Parser mPageBaseParser;

        /**
         * Creates the debug map parser, DebugType keys and DebugAttribute lists, and the PageBase
         * parser once, for reuse across calls.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mDebugAttributesParser = MapParser.newParser(
                new EnumParser<>(DebugType.class),
                ListParser.newParser(
                    new DebugAttribute.Parser(objectMapper)));
            mPageBaseParser = new PageBase.Parser(objectMapper);
        }

        @Override
        public GetPageResponse parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace token is ended in finally, so an exception during parsing still closes the
            // trace.
            final Object traceToken = proxy.beginTrace("GetPageResponse:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private GetPageResponse parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, GetPageResponse.class.getSimpleName());
            final Builder builder = new Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = node.get(fieldName);

                try {
                    switch (fieldName) {
                    case "page":
                        // JSON null leaves page null, so it fails the required check after the
                        // loop just as a missing key would.
                        builder.page = fieldNode.isNull() ? null : mPageBaseParser.parse(fieldNode);
                        break;
    
                    case "debugAttributes":
                        // Stored on the field inherited from BaseResponse.Builder, since this
                        // Builder declares only page.
                        builder.debugAttributes = fieldNode.isNull() ? null : mDebugAttributesParser.parse(fieldNode);
                        break;
                    default:
                        // Unknown fields are ignored.
                        break;
                    }
                } catch (final JsonContractException failure) {
                    // Reports the failed field and continues with the rest of the object; the
                    // Builder keeps its previous value for that field. IOException is not caught
                    // and aborts the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(failure, fieldName + " failed to parse when parsing GetPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Done after the loop because page can appear anywhere among the object's fields.
            JsonParsingUtils.checkNotNull(builder.page, this, "page");
            return new GetPageResponse(builder);
        }        

        @Override
        public GetPageResponse parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("GetPageResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
        
        private GetPageResponse parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on START_OBJECT; the caller advances onto the object
            // before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (; JsonValidator.isInsideObject(parser.nextToken());) {
                // Skips any token that is not a field name; each value is consumed in the switch,
                // so the loop normally lands on the next field name.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                
                final String fieldName = parser.getCurrentName();

                parser.nextToken();
                final JsonToken val = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "page":
                        // A null value is one token with nothing further to consume; a repeated
                        // page key overwrites the earlier value.
                        builder.page = val == JsonToken.VALUE_NULL ? null : mPageBaseParser.parse(parser);
                        break;
    
                    case "debugAttributes":
                        builder.debugAttributes = val == JsonToken.VALUE_NULL ? null : mDebugAttributesParser.parse(parser);
                        break;
                    // skipChildren jumps over an unknown object or array to its closing token and
                    // leaves a scalar in place, so the next nextToken reaches the following field.
                    default:
                        // Unknown fields are skipped.
                        parser.skipChildren();
                        break;
                    }
                } catch (final JsonContractException failure) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(failure, fieldName + " failed to parse when parsing GetPageResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.page, this, "page");
            return new GetPageResponse(builder);
        }
    }

    /**
     * Adds page to the inherited Builder fields; page must be set before construction, while null
     * elsewhere means not supplied.
     */
    public static class Builder extends BaseResponse.Builder{
    
        public PageBase page;
    
    
        public Builder() {
            super();
        }
    }
}
