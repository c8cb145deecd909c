/*
 * Holds an optional source id and source name for another source and builds it from JSON, either a
 * Jackson tree or a token stream. Both paths fill a Builder whose null fields become
 * Optional.absent() in the private constructor. They ignore unknown names, and they report a field
 * that breaks its contract while still reading the others. AccessMetadata.Parser wraps this Parser
 * in a ListParser to read its list of other sources.
 */
package com.amazon.avtitleactionaggregationservice.model.metadata;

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

import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

/** OtherSource for any other source. */
public class OtherSource {

    /** The source ID. */
    public final Optional<String> sourceId;
    /** The name of the source. */
    public final Optional<String> sourceName;

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        // Compares both Optional fields; sources that lack the same field still match on it,
        // because absent Optionals are equal.
        if (other == this) {
            return true;
        }
        if (!(other instanceof OtherSource)) {
            return false;
        }

        OtherSource that = (OtherSource)other;
        return Objects.equal(this.sourceId, that.sourceId) &&
               Objects.equal(this.sourceName, that.sourceName);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal sources hash alike.
        return Arrays.hashCode(new Object[] {
                sourceId,
                sourceName,
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sourceId", sourceId);
        helper.add("sourceName", sourceName);
        return helper.toString();
    }

    /**
     * Only the Parser inside this class builds instances; a null Builder field becomes
     * Optional.absent(), so neither public field is null.
     */
    private OtherSource(final Builder builder) {
        this.sourceId = Optional.fromNullable(builder.sourceId);
        this.sourceName = Optional.fromNullable(builder.sourceName);
    }

    /** A Builder used to construct {@link com.amazon.avtitleactionaggregationservice.model.metadata.OtherSource}. */
    public static class Builder {
        /** The source ID. */
        public String sourceId;
        /** The name of the source. */
        public String sourceName;
    }

    /** Json parser for {@link com.amazon.avtitleactionaggregationservice.model.metadata.OtherSource}. */
    public static class Parser extends JacksonJsonParserBase<OtherSource> {

        /**
         * One string parser serves both fields, because both are plain strings.
         */
        private final SimpleParsers.StringParser mStringParser;

        /** Construct a OtherSource parser with {@code mapper}. */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public OtherSource parse(JsonNode root) throws IOException, JsonContractException {
            // endTrace runs in the finally block, so the trace opened here is closed on both
            // success and exception.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object methodTrace = proxy.beginTrace("OtherSource:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(methodTrace);
            }
        }

        private OtherSource parseInternal(JsonNode root) throws IOException, JsonContractException {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "OtherSource");
            final Builder builder = new Builder();

            // Only sourceId and sourceName are kept; for example, {"sourceId": "s1", "extra": 7}
            // gives sourceId "s1", an absent sourceName, and ignores extra.
            final Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode node = root.get(fieldName);
                // A JsonContractException from one field is caught and reported, and the loop
                // continues with the next name.
                try {
                    switch (fieldName) {
                        case "sourceId":
                            {builder.sourceId = node.isNull() ? null : mStringParser.parse(node);
                            break;}
                        case "sourceName":
                            {builder.sourceName = node.isNull() ? null : mStringParser.parse(node);
                            break;}
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // Exception caught so we can try to parse as much of the response as possible.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing OtherSource so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // A field set to JSON null, or one that failed to parse, stays null here and comes out
            // absent.
            return new OtherSource(builder);
        }

        @Override
        public OtherSource parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The stream path has its own trace label, separate from the tree path.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object methodTrace = proxy.beginTrace("OtherSource:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(methodTrace);
            }
        }

        private OtherSource parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The stream must already be positioned on the object's opening token when this is
            // called.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);

            // Iterates the tokens of this object until isInsideObject rejects one, leaving the
            // parser on that token.
            for(JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so the null check and the string parser both start on
                    // the value's token.
                    parser.nextToken();
                    final JsonToken currToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "sourceId":
                                {builder.sourceId = currToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;}
                            case "sourceName":
                                {builder.sourceName = currToken == VALUE_NULL ? null : mStringParser.parse(parser);
                                break;}
                            default:
                                // A nested object or array under an unknown name is skipped whole;
                                // a scalar is simply passed by the next loop step.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Exception caught so we can try to parse as much of the response as possible.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing OtherSource so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } 
                }
            }

            // Fields the stream never named remain null in the Builder and are absent in the
            // result.
            return new OtherSource(builder);
        }
    }
}
