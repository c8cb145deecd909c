/*
 * Records which uses an international pin supports, as two booleans for purchase and parental
 * controls, and reads them from JSON. Parser fills a mutable Builder whose primitive fields start
 * out false, and the constructor then copies both into final fields. The streaming and tree entry
 * points each run a private parseInternal inside a trace pair. Both ignore unknown keys, and both
 * report a null value for either flag without failing the parse.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Capture the SUPPORTED USAGES of international pin.
 */
public class IntlPinUsages {

    /**
     * False when the JSON omits purchase or gives it as null, because the builder's primitive
     * default is what gets copied.
     */
    public final boolean purchase;
    /**
     * Follows the same default-to-false rule as purchase.
     */
    public final boolean parentalControls;

    public IntlPinUsages(final Builder builder) {
        this.purchase = builder.purchase;
        this.parentalControls = builder.parentalControls;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof IntlPinUsages)) {
            return false;
        }

        final IntlPinUsages other = (IntlPinUsages) obj;
        // Objects.equal autoboxes the two booleans, so the comparison acts the same as == on each
        // flag.
        return Objects.equal(this.purchase, other.purchase) && Objects.equal(this.parentalControls, other.parentalControls);
    }

    @Override
    public int hashCode() {
        // Boxes both flags into one array, so the hash covers exactly the fields that equals
        // compares.
        return Arrays.hashCode(new Object[]{purchase, parentalControls});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("purchase", purchase);
        helper.add("parentalControls", parentalControls);
        return helper.toString();
    }

    /**
     * A mutable builder for an intlpinusages object.
     */
    public static class Builder  {
        /**
         * Primitive defaults make a missing flag false, and nothing records whether the JSON
         * actually carried it.
         */
        public boolean purchase;
        public boolean parentalControls;
    }

    /**
     * A parser for an intlpinusages object.
     */
    public static class Parser extends JacksonJsonParserBase<IntlPinUsages> {

        public Parser(final ObjectMapper dataMapper) {
            super(dataMapper);
        }

        private IntlPinUsages parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the parser to sit on START_OBJECT before the loop first calls nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }

                // skip non-field tokens
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                // loop initialization
                final String fieldName = parser.getCurrentName();
                // Advances onto the value so the null check and parsePrimitiveBoolean see the
                // value token rather than the field name.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                // Catching per field means one bad flag costs only that flag. IOException and
                // JsonParseException are not caught and abort the parse.
                try {
                    // deal with the fields in the object schema
                    switch (fieldName) {
                        case "purchase": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // A null cannot be stored in a primitive, so it is raised as a
                                // contract violation. The catch below reports it, and purchase
                                // keeps its prior value, which is false unless an earlier key set
                                // it. Example: {"purchase": null, "parentalControls": true} yields
                                // purchase=false and parentalControls=true, with one reported
                                // exception.
                                throw new JsonContractException("primitive field purchase can't be null");
                            } else {
                                builder.purchase = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        }
                        case "parentalControls": {
                            if (currentToken == JsonToken.VALUE_NULL) {
                                // Same rule as purchase. A repeated parentalControls key
                                // overwrites the earlier value, so the last non-null occurrence
                                // wins.
                                throw new JsonContractException("primitive field parentalControls can't be null");
                            } else {
                                builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;
                        }
                        // skipChildren consumes a whole nested object or array so the loop resumes
                        // at the next field; a scalar needs no skipping.
                        default: {
                            // unknown fields are skipped
                            parser.skipChildren();
                            break;
                        }
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing IntlPinUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new IntlPinUsages(builder);
        }

        private IntlPinUsages parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Checks up front that the root is an object. This call sits outside the per-field
            // catch, so a non-object root fails the whole parse rather than a single field.
            JsonParsingUtils.throwIfNotObject(rootNode, "IntlPinUsages");
            final Builder builder = new Builder();
            final Iterator<String> fields = rootNode.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "purchase": {
                            // Tree nodes represent JSON null as a node that reports isNull. This
                            // check matches the streaming path's VALUE_NULL test and throws the
                            // same contract exception.
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field purchase can't be null");
                            } else {
                                builder.purchase = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            }
                            break;
                        }
                        case "parentalControls": {
                            if (currentNode.isNull()) {
                                throw new JsonContractException("primitive field parentalControls can't be null");
                            } else {
                                builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            }
                            break;
                        }
                        // The tree is already fully read, so unknown fields need no skipping.
                        default:
                            // unknown fields are ignored
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // report the failed field and keep parsing the rest
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing IntlPinUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new IntlPinUsages(builder);
        }

        @Override
        public IntlPinUsages parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The finally block always closes the trace, even when parseInternal throws.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("IntlPinUsages:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }

        @Override
        public IntlPinUsages parse(final JsonNode rootNode) throws IOException, JsonContractException {
            // Tree parsing is traced under its own ParseTree label, with the same finally pairing.
            final Object traceHandle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("IntlPinUsages:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceHandle);
            }
        }
    }
}
