/*
 * Models four boolean flags read from a JSON object. The nested Parser fills a mutable Builder and
 * then copies it into the immutable instance. Parsing can start from a streaming JsonParser
 * already positioned on START_OBJECT, or from a JsonNode tree. Both paths match the same four
 * keys, ignore unknown keys, and report a per-field contract failure through ServiceTypesProxy
 * instead of aborting. Any flag that is absent from the input, or rejected, keeps the Builder's
 * default of false.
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

public class PinUsages {

    /**
     * Each flag is a primitive, so it can't represent absence: a missing or rejected key leaves it
     * false, and the parsers refuse JSON null for it rather than mapping null to some value.
     */
    public final boolean parentalControls;
    public final boolean purchase;
    public final boolean legacyWeb;
    public final boolean legacyRoku;

    /**
     * The Parser holds no state of its own beyond the mapper passed to the base class, so each
     * parse call keeps all its working state in a local Builder.
     */
    public static class Parser extends JacksonJsonParserBase<PinUsages> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Walks the object's field names and dispatches on each key; input that isn't an object is
         * checked by throwIfNotObject before any Builder is made.
         */
        private PinUsages parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PinUsages");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNamesItr = node.fieldNames(); fieldNamesItr.hasNext();) {
                final String name = fieldNamesItr.next();
                final JsonNode child = node.get(name);
                try {
                    switch (name) {
                        case "parentalControls":
                            // A JSON null has no boolean meaning here; throwing sends it to the
                            // catch below, so this flag stays false while the remaining keys are
                            // still read.
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field parentalControls can't be null");
                            }
                            builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "purchase":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field purchase can't be null");
                            }
                            builder.purchase = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "legacyWeb":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field legacyWeb can't be null");
                            }
                            builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        case "legacyRoku":
                            if (child.isNull()) {
                                throw new JsonContractException("primitive field legacyRoku can't be null");
                            }
                            builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(child);
                            break;
                        // Unknown keys are ignored; the tree already holds their values, so
                        // nothing has to be consumed, unlike the streaming path.
                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PinUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PinUsages(builder);
        }

        /**
         * Wraps the streaming parse in a named trace; the finally block ends the trace whether
         * parsing returns or throws, so each beginTrace is paired with an endTrace.
         */
        @Override
        public PinUsages parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PinUsages:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Precondition: the parser's current token is START_OBJECT, which checkEqual verifies.
         * Each pass advances one token: leaving the object ends the loop, any token other than
         * FIELD_NAME is passed over, and on a field name the parser is stepped onto the value
         * before the key is dispatched.
         */
        private PinUsages parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                final boolean inside = JsonValidator.isInsideObject(token);
                if (!inside) {
                    break;
                } else if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Moves onto the value so that both the null check and the value parser see the
                // value token, not the key.
                parser.nextToken();
                final JsonToken tokt = parser.getCurrentToken();
                try {
                    switch (name) {
                        case "parentalControls":
                            if (tokt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field parentalControls can't be null");
                            }
                            builder.parentalControls = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "purchase":
                            if (tokt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field purchase can't be null");
                            }
                            builder.purchase = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "legacyWeb":
                            if (tokt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field legacyWeb can't be null");
                            }
                            builder.legacyWeb = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "legacyRoku":
                            if (tokt == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field legacyRoku can't be null");
                            }
                            builder.legacyRoku = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        default:
                            // An unknown key may hold an array or object; skipChildren consumes
                            // that whole nested value, so the next nextToken lands on the
                            // following key instead of inside it. A scalar value needs no
                            // skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PinUsages so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PinUsages(builder);
        }

        /**
         * Tree counterpart of the streaming entry point, traced under its own name so that the two
         * paths show up separately.
         */
        @Override
        public PinUsages parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PinUsages:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    /**
     * Copies the Builder's values into final fields; the instance keeps no reference to the
     * Builder, so later Builder changes don't reach it.
     */
    private PinUsages(final Builder builder) {
                parentalControls = builder.parentalControls;
                purchase = builder.purchase;
                legacyWeb = builder.legacyWeb;
                legacyRoku = builder.legacyRoku;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PinUsages)) {
            return false;
        }
        final PinUsages other = (PinUsages)obj;
        // Objects.equal boxes each boolean, which gives the same result as comparing with ==.
        return Objects.equal(parentalControls, other.parentalControls)
                    && Objects.equal(purchase, other.purchase)
                    && Objects.equal(legacyWeb, other.legacyWeb)
                    && Objects.equal(legacyRoku, other.legacyRoku);
    }

    @Override
    public int hashCode() {
                // Boxes the flags in the same order equals compares them, so equal instances
                // produce equal hash codes.
                return Arrays.hashCode(new Object[] { parentalControls, purchase, legacyWeb, legacyRoku });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
                helper.add("parentalControls", parentalControls);
                helper.add("purchase", purchase);
                helper.add("legacyWeb", legacyWeb);
                helper.add("legacyRoku", legacyRoku);
        return helper.toString();
    }

    /**
     * Mutable holder that the parsers fill one field at a time; its booleans start false, which is
     * the value any absent key ends up with.
     */
    public static class Builder {
                public boolean parentalControls;

                public boolean purchase;

                public boolean legacyWeb;

                public boolean legacyRoku;
    }
}
