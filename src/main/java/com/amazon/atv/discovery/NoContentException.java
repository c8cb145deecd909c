/*
 * Represents an empty-content error as an InternalServiceException subtype, and turns JSON into
 * one. The exception carries the inherited message, errorCode and debugAttributes values. The
 * nested Parser reads either a Jackson token stream or a JsonNode tree, copies each recognised key
 * into a Builder, and finishes with Builder.build(), which is the only way to reach the private
 * constructor. Each public parse method wraps the real work in a begin/end trace pair on the
 * ServiceTypesProxy singleton, so the trace is closed even when parsing throws. A value that
 * breaks its contract is reported through the same proxy and left unset, while the remaining keys
 * are still read.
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
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class NoContentException extends InternalServiceException {
    /**
     * Private so that instances come only from Builder.build(); all state lives in the
     * InternalServiceException superclass.
     */
    private NoContentException(final Builder builder) {
        super(builder);
    }


    /**
     * Identity short-circuits first; any other NoContentException is compared only on the
     * inherited state via super.equals.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof NoContentException)) {
            return false;
        }

        final NoContentException that = (NoContentException)other;
        return super.equals(other);
    }

    /**
     * Wraps the superclass hash in a one-element array, so objects that are equal under equals
     * still hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
            super.hashCode()
        });
    }

    /**
     * No fields are added to the helper, so this prints just the class name followed by empty
     * braces.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<NoContentException> {
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Parses an object whose keys are DebugType enum names and whose values are arrays of
         * DebugAttribute objects.
         */
        private final MapParser<DebugType, ImmutableList<DebugAttribute>> mDebugAttributesParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Nested parsers are built once per Parser and reused by every parse call on it.
            mDebugAttributesParser = MapParser.newParser(new EnumParser<>(DebugType.class), ListParser.newParser(new DebugAttribute.Parser(objectMapper)));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        // CHECKSTYLE:OFF MethodLength
        @Override
        public NoContentException parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace whether parseInternal returns or throws, so each
            // beginTrace is paired with one endTrace.
            final Object __token = proxy.beginTrace("NoContentException:Parse");

            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(__token);
            }
        }

        private NoContentException parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final NoContentException.Builder builder = new NoContentException.Builder();
            // The caller must already have advanced the parser to START_OBJECT, because nothing
            // here calls nextToken before this check.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop stops at the first token that JsonValidator no longer treats as inside
                // the object, and the parser is left there for the caller.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only FIELD_NAME tokens start an entry, so any other token at this level is
                // passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String key = parser.getCurrentName();
                // Moves onto the value so that each branch below starts parsing at the value's
                // first token.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch (key) {
                        case "message": {
                            final String field;
                            // An explicit JSON null leaves the builder field null, exactly as if
                            // the key were absent.
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mStringParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.message = field;
                            break;
                        }
                        case "debugAttributes": {
                            final ImmutableMap<DebugType, ImmutableList<DebugAttribute>> field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mDebugAttributesParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.debugAttributes = field;
                            break;
                        }
                        case "errorCode": {
                            final String field;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                field = mStringParser.parse(parser);
                            } else {
                                field = null;
                            }
                            builder.errorCode = field;
                            break;
                        }
                        default: {
                            // For an unknown key whose value is an object or array, skipChildren
                            // jumps to its matching end token. The next nextToken then lands on
                            // the following key instead of inside the nested value. Scalar values
                            // need no skipping.
                            parser.skipChildren();
                        }
                    }
                } catch (final JsonContractException ex) {
                    // A failure loses only this one field and the loop carries on. If the key
                    // appears more than once, each later value that parses overwrites the earlier
                    // one.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing NoContentException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        @Override
        public NoContentException parse(final JsonNode obj) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace_ = proxy.beginTrace("NoContentException:ParseTree");

            try {
                return parseInternal(obj);
            } finally {
                proxy.endTrace(trace_);
            }
        }

        private NoContentException parseInternal(final JsonNode obj) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(obj, "NoContentException");
            final NoContentException.Builder builder = new NoContentException.Builder();
            // Tree input needs no skipping, so unknown keys simply match no case in the switch
            // below.
            final Iterator<String> i = obj.fieldNames();
            while (i.hasNext()) {
                final String key = i.next();
                // The key comes from obj's own field names, so get returns a node; a JSON null
                // arrives as a NullNode, which isNull detects.
                final JsonNode valueToken = obj.get(key);
                try {
                    switch (key) {
                        case "message": {
                            final String field;
                            if (!valueToken.isNull()) {
                                field = mStringParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.message = field;
                            break;
                        }
                        case "debugAttributes": {
                            final ImmutableMap<DebugType, ImmutableList<DebugAttribute>> field;
                            if (!valueToken.isNull()) {
                                field = mDebugAttributesParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.debugAttributes = field;
                            break;
                        }
                        case "errorCode": {
                            final String field;
                            if (!valueToken.isNull()) {
                                field = mStringParser.parse(valueToken);
                            } else {
                                field = null;
                            }
                            builder.errorCode = field;
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, key + " failed to parse when parsing NoContentException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // build() hands the builder straight to the private constructor with no required-field
            // check in this class.
            return builder.build();
        }
        // CHECKSTYLE:ON
    }
    /**
     * Extends the superclass builder, whose public fields the parser fills directly.
     */
    public static class Builder extends InternalServiceException.Builder {
        public NoContentException build() {
            return new NoContentException(this);
        }
    }
}
