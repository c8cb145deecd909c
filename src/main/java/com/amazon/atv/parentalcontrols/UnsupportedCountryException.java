/*
 * Defines a non-retryable exception that carries an optional country code, together with a JSON
 * parser and a mutable builder for it. Each public parse method wraps a private parseInternal in a
 * trace. That method reads the countryCode and message fields into a Builder and finishes with
 * Builder.build, which hands the builder to the constructor. The constructor wraps a null
 * countryCode as an absent Optional, so a missing field, an explicit JSON null and a value that
 * failed to parse all produce the same result.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * Non-retryable error for a request made from an unsupported country; carries the optional country code.<br>
 * 
 */
public class UnsupportedCountryException extends NonRetryableException {
    /**
     * Absent when the builder held null; the field itself is never null.
     */
    public final Optional<String> countryCode;

    public UnsupportedCountryException(final Builder builder) {
        super(builder);
        this.countryCode = Optional.fromNullable(builder.countryCode);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (!(obj instanceof UnsupportedCountryException)) {
            return false;
        }

        UnsupportedCountryException other = (UnsupportedCountryException) obj;
        // The inherited part is compared by the superclass. Optional equality makes two absent
        // codes equal and compares present codes by their string value.
        return super.equals(obj)
                && Objects.equal(countryCode, other.countryCode);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with countryCode, the same two parts that equals compares,
        // so equal objects get equal hashes.
        return Arrays.hashCode(
                new Object[] { super.hashCode(),
                               countryCode });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Uses the Optional's own text form, so an absent code is shown as absent rather than as
        // null. Inherited fields are not added to this text.
        helper.add("countryCode", countryCode);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<UnsupportedCountryException> {
        /**
         * Both fields are plain strings, so message shares this same singleton string parser.
         */
        private final SimpleParsers.StringParser countryCodeParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser messageParser = countryCodeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public UnsupportedCountryException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The id returned here must be handed back to endTrace, and the finally block does
            // that even when parsing throws.
            final Object traceId = serviceTypesProxy.beginTrace("UnsupportedCountryException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceId);
            }
        }

        @Override
        public UnsupportedCountryException parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A trace name distinct from the streaming path lets the two parse routes be told
            // apart.
            final Object traceId = serviceTypesProxy.beginTrace("UnsupportedCountryException:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceId);
            }
        }

        private UnsupportedCountryException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave the parser positioned on the object's opening brace; any other
            // current token is rejected before anything is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only a field name starts work; any other token reached here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Advances onto the value, so the parsers below read from the value token, and
                // valueWrapperToken is that same token.
                token = parser.nextToken();
                final JsonToken valueWrapperToken = parser.getCurrentToken();
                try {
                    switch(name) {
                        case "countryCode":
                            // A JSON null leaves the field null, which the constructor turns into
                            // an absent Optional. If the key is repeated, the last value wins.
                            builder.countryCode = valueWrapperToken == JsonToken.VALUE_NULL ? null : this.countryCodeParser.parse(parser);
                            break;
                        case "message":
                            builder.message = valueWrapperToken == JsonToken.VALUE_NULL ? null : this.messageParser.parse(parser);
                            break;
                        default:
                            // Skips an unknown field. For an object or array value this moves to
                            // its matching end token, so the loop resumes at the next field name;
                            // for a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (JsonContractException e) {
                    // A field that breaks the contract is reported and left as it was, which is
                    // null unless it was set earlier. Parsing then continues with the next field
                    // instead of failing the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing UnsupportedCountryException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        private UnsupportedCountryException parseInternal(final JsonNode treeNode) throws IOException, JsonContractException {
            // Rejects input that is not an object, such as an array or a text node, before any
            // field is read.
            JsonParsingUtils.throwIfNotObject(treeNode, "UnsupportedCountryException");
            final Builder builder = new Builder();
            final Iterator<String> fieldName = treeNode.fieldNames();
            while (fieldName.hasNext()) {
                final String name = fieldName.next();
                final JsonNode fieldValue = treeNode.get(name);
                try {
                    switch(name) {
                        case "countryCode":
                            // isNull is true only for an explicit JSON null; a missing key never
                            // reaches this switch.
                            builder.countryCode = fieldValue.isNull() ? null : this.countryCodeParser.parse(fieldValue);
                            break;
                        case "message":
                            builder.message = fieldValue.isNull() ? null : this.messageParser.parse(fieldValue);
                            break;
                        default:
                            // Nothing needs skipping here, because the tree is already fully built
                            // and unknown fields are simply ignored.
                            break;
                    }
                }
                catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing UnsupportedCountryException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }
    }

    /**
     * A builder for creating instances of {@link UnsupportedCountryException}.
     * This is used when parsing the POJO from JSON.
     */
    public static class Builder extends NonRetryableException.Builder {
        /**
         * Null by default, and stays null when the field is missing, is null, or fails to parse.
         */
        public String countryCode;

        /**
         * Constructs a {@link UnsupportedCountryException} from the builder.
         * @return Constructed POJO of this {@link Builder}.
         */
        public UnsupportedCountryException build() {
            return new UnsupportedCountryException(this);
        }
    }
}
