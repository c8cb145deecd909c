/*
 * Models why an asset cannot be played: an optional free-form reason string plus an optional
 * NonPlayableReasonEnum value, and turns JSON into that model. Callers fill the mutable Builder,
 * and the private constructor freezes it into an immutable instance whose fields are Guava
 * Optionals. The nested Parser has two entry points, one for a streaming JsonParser and one for an
 * already-built JsonNode tree. Both wrap the matching parseInternal in a trace span and produce
 * the same result for the same object.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import java.util.Iterator;

/**
 * Non-playability reason of an asset
 */
public class NonPlayableReason {
    /**
     * The downstream reason enumerated as a string value, intended for client side UI to interpret
     */
    public final Optional<String> downstreamReason;

    /**
     * The NonPlayable reason enum
     */
    public final Optional<NonPlayableReasonEnum> reason;

    /**
     * Builder for {@link NonPlayableReason}.
     */
    public static class Builder {
        public String downstreamReason;
        public NonPlayableReasonEnum reason;
    }

    /**
     * Optional.fromNullable takes each builder reference as it is now, so a null field becomes
     * Optional.absent(). Reassigning builder fields after construction does not change this
     * instance.
     */
    private NonPlayableReason(final Builder builder) {
        this.downstreamReason = Optional.fromNullable(builder.downstreamReason);
        this.reason = Optional.fromNullable(builder.reason);
    }

    @Override
    public boolean equals(final Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof NonPlayableReason)) {
            return false;
        }
        final NonPlayableReason otherNonPlayableReason = (NonPlayableReason)other;
        // Compares the Optional wrappers, so two reasons that both lack a field are equal on it.
        // For example, two instances with only reason NO_ENTITLEMENT set compare equal.
        return
            Objects.equal(this.downstreamReason, otherNonPlayableReason.downstreamReason) &&
            Objects.equal(this.reason, otherNonPlayableReason.reason);

    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always share a hash
        // code.
        return Objects.hashCode(
            this.downstreamReason, 
            this.reason
        );
    }

    @Override
    public String toString() {
        // Prints the Optional wrappers, not the raw values. With only the reason set to
        // DEVICE_LIMIT_REACHED, it reads NonPlayableReason{downstreamReason=Optional.absent(),
        // reason=Optional.of(DEVICE_LIMIT_REACHED)}.
        final com.google.common.base.MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
        result.add("downstreamReason", this.downstreamReason);
        result.add("reason", this.reason);
        return result.toString();
    }

    /**
     * Parser for {@link NonPlayableReason}.
     */
    public static class Parser extends JacksonJsonParserBase<NonPlayableReason> {
        /**
         * Parsers are created once per Parser instance and reused for every field of every object
         * this parser reads.
         */
        private final EnumParser<NonPlayableReasonEnum> mNonPlayableReasonEnumParser = new EnumParser<>(NonPlayableReasonEnum.class);
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private NonPlayableReason parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Fails the whole parse when the node is not a JSON object, before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "NonPlayableReason");
            final NonPlayableReason.Builder builder = new NonPlayableReason.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                final JsonNode currentNode = node.get(currentName);
                try {
                    switch (currentName) {
                        case "downstreamReason":
                            // An explicit JSON null leaves the field null, so it ends up absent,
                            // exactly as when the key is missing.
                            builder.downstreamReason = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        case "reason":
                            builder.reason = currentNode.isNull() ? null : mNonPlayableReasonEnumParser.parse(currentNode);
                            break;
                        // Unknown keys are ignored; the tree is already fully read, so nothing has
                        // to be skipped.
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing NonPlayableReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new NonPlayableReason(builder);
        }

        @Override
        public NonPlayableReason parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the span is closed even when parsing throws.
            final Object traceContext = proxy.beginTrace("NonPlayableReason:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceContext);
            }
        }

        @Override
        public NonPlayableReason parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("NonPlayableReason:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceContext);
            }
        }

        private NonPlayableReason parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final NonPlayableReason.Builder builder = new NonPlayableReason.Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token. The
            // loop then reads tokens while JsonValidator says they are still inside this object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null check and the
                    // sub-parsers look at the value token.
                    token = jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch (currentName) {
                            case "downstreamReason":
                                builder.downstreamReason = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            case "reason":
                                builder.reason = currentToken == JsonToken.VALUE_NULL ? null : mNonPlayableReasonEnumParser.parse(jp);
                                break;
                            default:
                                // For an unknown field holding an object or array, this skips the
                                // whole nested value so the loop resumes at the next field name.
                                // For a scalar value it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName + " failed to parse when parsing NonPlayableReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // Skips whatever is left of the failed value, so the next nextToken lands
                        // after it rather than inside it.
                        jp.skipChildren();
                    }
                }
            }

            return new NonPlayableReason(builder);
        }
    }
}
