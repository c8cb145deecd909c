/*
 * Models the result of a preset update: an optional success flag, message, marketplace id and
 * customer id, each read from a JSON object. Parser has two entry points, one over a streaming
 * JsonParser and one over a JsonNode tree. Each is traced and delegates to a private parseInternal
 * that fills a mutable Builder and passes it to the private constructor. Null or missing JSON
 * values become absent Optionals. A field that breaks its contract is reported and skipped, so a
 * partly malformed response still yields an object whose remaining fields are set.
 */
package com.amazon.atvsubtitlepresets;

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
 * Service output type returned when setting subtitle presets.
 */
public class SetPresetsOutput {
    /**
     * Boxed, so a flag that was not sent (absent) stays distinct from an explicit false.
     */
    public final Optional<Boolean> succeeded;
    public final Optional<String> message;
    public final Optional<String> marketplaceId;
    public final Optional<String> customerId;

    /**
     * Each null Builder field maps to Optional.absent(); any other value is wrapped as present.
     */
    private SetPresetsOutput(final Builder builder_) {
        this.succeeded = Optional.fromNullable(builder_.succeeded);
        this.message = Optional.fromNullable(builder_.message);
        this.marketplaceId = Optional.fromNullable(builder_.marketplaceId);
        this.customerId = Optional.fromNullable(builder_.customerId);

    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SetPresetsOutput)) {
            return false;
        }
        final SetPresetsOutput rhs = (SetPresetsOutput) other;
        // Equivalent to requiring all four fields to be equal; a mismatch in any one of them
        // returns false.
        return !(!Objects.equal(succeeded, rhs.succeeded) || !Objects.equal(message, rhs.message) || !Objects.equal(marketplaceId, rhs.marketplaceId) ||
                        !Objects.equal(customerId, rhs.customerId));

    }

    @Override
    public int hashCode() {
        // The array order matches the fields compared in equals, keeping equal objects on equal
        // hashes.
        return Arrays.hashCode(new Object[]{succeeded,message,marketplaceId,customerId});
    }

    @Override
    public String toString() {
        // Values print in their Optional wrappers, for example succeeded=Optional.of(true) or
        // message=Optional.absent().
        final MoreObjects.ToStringHelper helper_ = MoreObjects.toStringHelper(this);

        helper_.add("succeeded", succeeded);
        helper_.add("message", message);
        helper_.add("marketplaceId", marketplaceId);
        helper_.add("customerId", customerId);
        return helper_.toString();
    }

    /**
     * Scratch state for one parse; each parseInternal call creates its own Builder, so separate
     * calls do not share field values.
     */
    public static class Builder {
        public Boolean succeeded;
        public String message;
        public String marketplaceId;
        public String customerId;
    }

    public static class Parser extends JacksonJsonParserBase<SetPresetsOutput> {
        /**
         * All four field parsers are the shared INSTANCE objects assigned in the constructor
         * rather than new objects per Parser.
         */
        private final SimpleParsers.BooleanParser msucceededParser;
        private final SimpleParsers.StringParser mmessageParser;
        private final SimpleParsers.StringParser mmarketplaceIdParser;
        private final SimpleParsers.StringParser mcustomerIdParser;

        public Parser(ObjectMapper objectMapper_) {
            super(objectMapper_);

            this.msucceededParser = SimpleParsers.BooleanParser.INSTANCE;
            this.mmessageParser = SimpleParsers.StringParser.INSTANCE;
            this.mmarketplaceIdParser = SimpleParsers.StringParser.INSTANCE;
            this.mcustomerIdParser = SimpleParsers.StringParser.INSTANCE;
            
        }

        @Override
        public SetPresetsOutput parse(final JsonParser jsonParser_) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj_ = serviceTypesProxy_.beginTrace("SetPresetsOutput:Parse");

            // The finally block closes the trace whether parseInternal returns or throws.
            try {
                return parseInternal(jsonParser_);
            }
            finally {
                serviceTypesProxy_.endTrace(traceObj_);
            }
        }

        @Override
        public SetPresetsOutput parse(final JsonNode jsonNode_) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObj_ = serviceTypesProxy_.beginTrace("SetPresetsOutput:ParseTree");

            // Same tracing pattern as the stream entry point, under a separate label for the tree
            // path.
            try {
                return parseInternal(jsonNode_);
            }
            finally {
                serviceTypesProxy_.endTrace(traceObj_);
            }
        }

        private SetPresetsOutput parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the current token must already be the object's start; the loop below
            // reads only that object's contents.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken jsonToken;
            // Each iteration pulls one token; only FIELD_NAME tokens lead to work, and the loop
            // stops once isInsideObject reports a token outside the object.
            while (JsonValidator.isInsideObject(jsonToken = jp.nextToken())) {
                if (jsonToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Advances from the name to its value so the null test and the field parser both
                // look at the value token.
                jp.nextToken();
                final JsonToken nextToken = jp.getCurrentToken();

                try{
                    switch (fieldName) {
                        case "succeeded": {
                            // Example: {"succeeded":true,"message":null,"extra":[1,2]} sets
                            // succeeded to true, leaves message null (absent), skips extra through
                            // the default branch, and leaves both ids absent.
                            builder.succeeded = nextToken == JsonToken.VALUE_NULL ? null : this.msucceededParser.parse(jp);
                            break;
                        }
                        case "message": {
                            builder.message = nextToken == JsonToken.VALUE_NULL ? null : this.mmessageParser.parse(jp);
                            break;
                        }
                        case "marketplaceId": {
                            builder.marketplaceId = nextToken == JsonToken.VALUE_NULL ? null : this.mmarketplaceIdParser.parse(jp);
                            break;
                        }
                        case "customerId": {
                            builder.customerId = nextToken == JsonToken.VALUE_NULL ? null : this.mcustomerIdParser.parse(jp);
                            break;
                        }
                        default: {
                            // Moves past any nested object or array of an unrecognized field so
                            // its inner tokens are not mistaken for top-level field names; this
                            // has no effect on scalar values.
                            jp.skipChildren();
                        }
                    }
                }
                catch (final JsonContractException jsonContractException_){
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException_, fieldName + " failed to parse when parsing SetPresetsOutput so we may drop this " +
                                    "from the response (if field was required). Will try to continue parsing."
                    );
                    continue;
                }
            }

            return new SetPresetsOutput(builder);
        }

        private SetPresetsOutput parseInternal(final JsonNode jsonNode_) throws IOException, JsonContractException {
            // A root that is not an object is rejected before any Builder is created.
            JsonParsingUtils.throwIfNotObject(jsonNode_, "SetPresetsOutput");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode_.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Values come straight from the tree by name, so this path needs no token
                // positioning or skipping.
                final JsonNode nextNode = jsonNode_.get(fieldName);

                try{
                    switch (fieldName) {
                        case "succeeded": {
                            builder.succeeded = nextNode.isNull() ? null : this.msucceededParser.parse(nextNode);
                            break;
                        }
                        case "message": {
                            builder.message = nextNode.isNull() ? null : this.mmessageParser.parse(nextNode);
                            break;
                        }
                        case "marketplaceId": {
                            builder.marketplaceId = nextNode.isNull() ? null : this.mmarketplaceIdParser.parse(nextNode);
                            break;
                        }
                        case "customerId": {
                            builder.customerId = nextNode.isNull() ? null : this.mcustomerIdParser.parse(nextNode);
                            break;
                        }
                        // Unknown fields in a tree need no skipping and are ignored.
                        default: {
                        }
                    }
                }
                catch (final JsonContractException jsonContractException_){
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException_, fieldName + " failed to parse when parsing SetPresetsOutput so we may drop this " +
                                    "from the response (if field was required). Will try to continue parsing."
                    );
                    continue;
                }
            }

            // An object is returned even when every field was missing or failed; in that case all
            // four Optionals are absent.
            return new SetPresetsOutput(builder);
        }

    }


}
