/*
 * Reads a JSON object holding a requireHdcp22 flag and an integer uncompressedDigitalVideoOpl into
 * an immutable value with Optional fields. The Parser either steps through a streaming JsonParser
 * that must already sit on START_OBJECT or iterates an existing JsonNode. In both cases it fills a
 * mutable Builder inside a trace span and passes the Builder to the private constructor. A key
 * that is missing, JSON null, or breaks its parser's contract leaves that field absent instead of
 * failing the whole object.
 */
package com.amazon.atvplaybackresource.playready;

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
 * Contains information about output protection
 */
public class OutputProtection {
    /**
     * Optional.absent() is distinct from false here, so code reading this flag has to choose its
     * own default when the key was missing or null.
     */
    public final Optional<Boolean> requireHdcp22;
    public final Optional<Integer> uncompressedDigitalVideoOpl;

    /**
     * Optional.fromNullable turns each null builder field into absent; the builder is read only at
     * this point.
     */
    private OutputProtection(final Builder builder) {
        this.requireHdcp22 = Optional.fromNullable(builder.requireHdcp22);
        this.uncompressedDigitalVideoOpl = Optional.fromNullable(builder.uncompressedDigitalVideoOpl);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OutputProtection)) {
            return false;
        }

        final OutputProtection other = (OutputProtection) obj;

        // Optional equality means absent equals absent; keep the field set identical to the one
        // hashed in hashCode.
        return Objects.equal(requireHdcp22, other.requireHdcp22) &&
                Objects.equal(uncompressedDigitalVideoOpl, other.uncompressedDigitalVideoOpl);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{requireHdcp22, uncompressedDigitalVideoOpl});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);

        builder.add("requireHdcp22", requireHdcp22);
        builder.add("uncompressedDigitalVideoOpl", uncompressedDigitalVideoOpl);

        return builder.toString();
    }

    /**
     * Filled only by the Parser; a field never assigned stays null and becomes absent.
     */
    public static class Builder {
        public Boolean requireHdcp22;
        public Integer uncompressedDigitalVideoOpl;
    }

    public static class Parser extends JacksonJsonParserBase<OutputProtection> {
        private final SimpleParsers.BooleanParser requireHdcp22Parser = SimpleParsers.BooleanParser.INSTANCE;
        /**
         * Parses the value of the uncompressedDigitalVideoOpl key; the parser field is named
         * differently from that key.
         */
        private final SimpleParsers.IntegerParser outputProtectionLevelParser = SimpleParsers.IntegerParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public OutputProtection parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesHelper = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally closes the span on both a normal return and a thrown
            // exception.
            Object traceToken = serviceTypesHelper.beginTrace("OutputProtection:Parse");
            try {
                return parseInternal(p);
            } finally {
                serviceTypesHelper.endTrace(traceToken);
            }
        }

        @Override
        public OutputProtection parse(final JsonNode n) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesHelper = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesHelper.beginTrace("OutputProtection:ParseTree");
            try {
                return parseInternal(n);
            } finally {
                serviceTypesHelper.endTrace(traceToken);
            }
        }

        private OutputProtection parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the current token must be the opening brace; the loop reads from the
            // token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            // Only FIELD_NAME tokens enter the switch; the loop stops once isInsideObject reports
            // that this object has ended.
            for (JsonToken tok = p.nextToken(); JsonValidator.isInsideObject(tok); tok = p.nextToken()) {
                if (tok != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = p.getCurrentName();

                // Advances from the key to its value so the null test and the typed parser both
                // read the value token.
                p.nextToken();
                final JsonToken propertyValueToken = p.getCurrentToken();

                try {
                    switch (name) {
                        case "requireHdcp22":
                            // Example: {"requireHdcp22":true,"uncompressedDigitalVideoOpl":null}
                            // gives requireHdcp22 Optional.of(true) and leaves the integer absent.
                            // A repeated key keeps its last value.
                            builder.requireHdcp22 = propertyValueToken != JsonToken.VALUE_NULL ? requireHdcp22Parser.parse(p) : null;
                            break;
                        case "uncompressedDigitalVideoOpl":
                            builder.uncompressedDigitalVideoOpl = propertyValueToken != JsonToken.VALUE_NULL ? outputProtectionLevelParser.parse(p) : null;
                            break;
                        default:
                            // skipChildren consumes a nested object or array under an unknown key
                            // so the loop continues at the next sibling; a scalar needs no
                            // skipping.
                            p.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    // The failure is reported and parsing goes on with the next key. The failed
                    // field keeps whatever it held before, null unless an earlier duplicate key
                    // set it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing OutputProtection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OutputProtection(builder);
        }

        private OutputProtection parseInternal(final JsonNode n) throws IOException, JsonContractException {
            // Non-object nodes are rejected before any field is read; the rest iterates keys of an
            // already-built tree.
            JsonParsingUtils.throwIfNotObject(n, "OutputProtection");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = n.fieldNames();

            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                // Because the key comes from the node's own field names, get returns a node, and a
                // JSON null is detected with isNull().
                final JsonNode propertyValueNode = n.get(name);
                try {
                    switch (name) {
                        case "requireHdcp22":
                            builder.requireHdcp22 = !propertyValueNode.isNull() ? requireHdcp22Parser.parse(propertyValueNode) : null;
                            break;
                        case "uncompressedDigitalVideoOpl":
                            builder.uncompressedDigitalVideoOpl = !propertyValueNode.isNull() ? outputProtectionLevelParser.parse(propertyValueNode) : null;
                            break;
                        // Unknown keys are simply ignored, since a tree node needs no consuming.
                        default:
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing OutputProtection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OutputProtection(builder);
        }
    }
}
