/*
 * Holds the single required maximum allowed rating for international parental controls and parses
 * it from JSON. The nested Parser reads either a Jackson tree node or a streaming JsonParser into
 * a Builder, hands the rating itself to Rating.Parser, and then builds the immutable value. A
 * rating that fails its contract is reported to ServiceTypesProxy instead of being thrown at once,
 * which leaves the builder field null. The required-field checks after the loop, and finally the
 * constructor's Preconditions check, keep a missing rating out of a built instance. Each public
 * parse call runs inside a ServiceTypesProxy trace.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Default international parental controls settings.
 *   <div class="javadoc-table">
 *   <code>
 *   maxAllowedRating:
 *     type: Rating
 *     description: The maximum allowed rating for this customer.
 *     required: true
 *   </code>
 *   </div>
 */
public class DefaultIntlParentalControlsSettings {
    /**
     * Never null on a constructed instance, because the constructor rejects a null rating.
     */
    public final Rating maxAllowedRating;

    /**
     * Throws NullPointerException with the message "Unexpected null field: maxAllowedRating" when
     * the builder's rating is null, for example when the JSON held "maxAllowedRating": null or
     * left the field out.
     */
    public DefaultIntlParentalControlsSettings(final DefaultIntlParentalControlsSettings.Builder builder) {
        Rating maxAllowedRating = builder.maxAllowedRating;
        Preconditions.checkNotNull(maxAllowedRating, "Unexpected null field: maxAllowedRating");
        this.maxAllowedRating = maxAllowedRating;

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof DefaultIntlParentalControlsSettings)) { return false; }

        DefaultIntlParentalControlsSettings other = (DefaultIntlParentalControlsSettings) obj;

        // Equality rests on the rating alone, so hashCode hashes just that field.
        return Objects.equal(maxAllowedRating, other.maxAllowedRating);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{maxAllowedRating});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("maxAllowedRating", maxAllowedRating);
        return tsh.toString();
    }

    /**
     * Mutable holder whose rating stays null until a parser or caller sets it.
     */
    public static class Builder {
        public Rating maxAllowedRating;

    }

    public static class Parser extends JacksonJsonParserBase<DefaultIntlParentalControlsSettings> {
        private final Rating.Parser mRatingParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // The rating parser shares this parser's ObjectMapper.
            this.mRatingParser = new Rating.Parser(mapper);
        }

        private DefaultIntlParentalControlsSettings parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(node, "DefaultIntlParentalControlsSettings");
            final Builder builder = new Builder();
            final Iterator<String> nodeFieldNamesItr = node.fieldNames();
            while (nodeFieldNamesItr.hasNext()) {
                final String nodeFieldName = nodeFieldNamesItr.next();
                final JsonNode nextNode = node.get(nodeFieldName);
                try {
                    switch (nodeFieldName) {
                        case "maxAllowedRating": {
                            // A JSON null is stored as null here rather than rejected; the
                            // required-field check after the loop deals with it.
                            builder.maxAllowedRating = nextNode.isNull() ? null : mRatingParser.parse(nextNode);
                            continue;
                        }
                    }
                } catch (final JsonContractException jce) {
                    // A contract failure inside the rating is logged and swallowed, leaving
                    // maxAllowedRating null. The problem then surfaces only through the
                    // required-field checks after the loop.
                    final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(jce, nodeFieldName + " failed to parse when parsing DefaultIntlParentalControlsSettings" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after every field has been read, so a rating that appears anywhere in the
            // object counts.
            JsonParsingUtils.checkNotNull(builder.maxAllowedRating, this, "maxAllowedRating");
            return new DefaultIntlParentalControlsSettings(builder);
        }

        private DefaultIntlParentalControlsSettings parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must sit on the object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while(JsonValidator.isInsideObject(token = parser.nextToken())) {
                switch(token) {
                    case FIELD_NAME:
                        final String parserFieldName = parser.getCurrentName();
                        // Moves onto the value so that the null test and Rating.Parser both begin
                        // at the value's first token.
                        parser.nextToken();
                        final JsonToken valueToken = parser.getCurrentToken();
                        try {
                            switch (parserFieldName) {
                                case "maxAllowedRating": {
                                    builder.maxAllowedRating = valueToken == JsonToken.VALUE_NULL ? null : mRatingParser.parse(parser);
                                    break;
                                }
                                default: {
                                    // Skips the full value of an unknown field, nested objects and
                                    // arrays included, which keeps the loop aligned on field
                                    // names.
                                    parser.skipChildren();
                                }
                            }
                        } catch (final JsonContractException jce) {
                            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            serviceTypesProxy.exception(jce, parserFieldName + " failed to parse when parsing DefaultIntlParentalControlsSettings" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    // Tokens other than field names need no work at this level, because every
                    // value is consumed inside the FIELD_NAME case.
                    case VALUE_TRUE:
                    case VALUE_FALSE:
                    case VALUE_NULL:
                    case START_OBJECT:
                    case END_OBJECT:
                    case START_ARRAY:
                    case END_ARRAY:
                    case VALUE_EMBEDDED_OBJECT:
                    case VALUE_STRING:
                    case VALUE_NUMBER_INT:
                    case VALUE_NUMBER_FLOAT:
                        // Only field names are handled here; other tokens are ignored
                    default:
                }
            }
            JsonParsingUtils.checkNotNull(builder.maxAllowedRating, this, "maxAllowedRating");
            return new DefaultIntlParentalControlsSettings(builder);
        }

        @Override
        public DefaultIntlParentalControlsSettings parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the trace even when parsing throws.
            final Object token = serviceTypesProxy.beginTrace("DefaultIntlParentalControlsSettings:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public DefaultIntlParentalControlsSettings parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("DefaultIntlParentalControlsSettings:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
    }
}
