/*
 * Holds a request to set an age band: a required ageBand string, an optional pinProof, and
 * whatever AgeBandRequest carries, such as the profileACI the parser fills in. Callers fill the
 * public fields of a Builder and pass it to the constructor, which rejects a null ageBand and
 * wraps pinProof in an Optional. The nested Parser builds such a request from either a streaming
 * JsonParser or a JsonNode tree. Both paths collect the three known keys into a Builder, report
 * and skip any field whose value breaks its contract, then check ageBand before construction.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SetAgeBandRequest extends AgeBandRequest {
    // Required fields
    public final String ageBand;

    // Optional fields
    public final Optional<String> pinProof;

    /**
     * super(builder) sets the inherited fields from the same builder before this class's two
     * fields are read.
     */
    public SetAgeBandRequest(final SetAgeBandRequest.Builder builder) {
        super(builder);
        ageBand    = Preconditions.checkNotNull(builder.ageBand, "Unexpected null field: ageBand");
        pinProof   = Optional.fromNullable(builder.pinProof);
    }

    /**
     * Plain mutable holder with no checks of its own; fields left unset stay null and are judged
     * only by the constructor.
     */
    public static class Builder extends AgeBandRequest.Builder  {
        public String ageBand;
        public String pinProof;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(object instanceof SetAgeBandRequest)) {
            return false;
        }
        final SetAgeBandRequest other = (SetAgeBandRequest) object;
        // super.equals covers the inherited fields; pinProof is compared as an Optional, so two
        // absent values are equal.
        return super.equals(object)
                && Objects.equal(ageBand,  other.ageBand)
                && Objects.equal(pinProof, other.pinProof);
    }

    @Override
    public int hashCode() {
        // Folds the parent's hash with both fields, the same values equals checks, so equal
        // requests hash alike.
        return Arrays.hashCode(new Object[] {super.hashCode(), ageBand, pinProof});
    }

    @Override
    public String toString() {
        // Prints only this class's two fields; inherited values such as profileACI do not appear,
        // and pinProof is printed as its Optional.
        return MoreObjects.toStringHelper(this)
                .add("ageBand", ageBand)
                .add("pinProof", pinProof)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<SetAgeBandRequest> {

        /**
         * All three fields refer to the one shared StringParser.INSTANCE, kept under a separate
         * name for each JSON key.
         */
        private final SimpleParsers.StringParser ageBandParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser pinProofParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser profileACIParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public SetAgeBandRequest parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace opened here is closed in finally, so it ends whether parsing returns or
            // throws.
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SetAgeBandRequest:Parse");
            try  {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SetAgeBandRequest parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must leave jp on the object's START_OBJECT token; any other token fails
            // this check before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // The loop runs until isInsideObject rejects the next token, meant to be this object's
            // END_OBJECT, so each value must be fully consumed inside the body.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves from the field name onto its value, so fieldValue is the value's first
                    // token, e.g. VALUE_NULL for "pinProof": null.
                    jp.nextToken();
                    final JsonToken fieldValue = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "profileACI":
                                // A JSON null sets the builder field to null without calling the
                                // string parser; a key repeated in the input is assigned again, so
                                // its last value wins.
                                builder.profileACI = (fieldValue == JsonToken.VALUE_NULL) ? null : this.profileACIParser.parse(jp);
                                break;
                            case "ageBand":
                                builder.ageBand = (fieldValue == JsonToken.VALUE_NULL) ? null : ageBandParser.parse(jp);
                                break;
                            case "pinProof":
                                builder.pinProof = (fieldValue == JsonToken.VALUE_NULL) ? null : this.pinProofParser.parse(jp);
                                break;
                            default:
                                // Unknown keys are ignored: skipChildren consumes a nested object
                                // or array up to its matching end and does nothing on a scalar, so
                                // the loop stays aligned on the next field name.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException contractException) {
                        // A contract failure in one field is only reported; that field keeps
                        // whatever the builder held before, and parsing continues with the next
                        // key.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(contractException,
                                fieldName + " failed to parse when parsing SetAgeBandRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    } // end try block
                } // end if block
            } // end while block
            // Checked after the loop because ageBand may appear anywhere in the object, or not at
            // all, or may have failed to parse. This check runs before the constructor's own
            // Preconditions check on the same field.
            JsonParsingUtils.checkNotNull(builder.ageBand, this, "ageBand");
            return new SetAgeBandRequest(builder);
        }

        @Override
        public SetAgeBandRequest parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SetAgeBandRequest:ParseTree");
            try  {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private SetAgeBandRequest parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // The tree path requires an object node; the tree is already fully read, so unknown
            // keys need no skipping and the default case does nothing.
            JsonParsingUtils.throwIfNotObject(jsonNode, "SetAgeBandRequest");
            final Builder builder = new Builder();
            final Iterator<String> fieldNames = jsonNode.fieldNames();

            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                // Since the key came from fieldNames, get returns its node; isNull is true only
                // for an explicit JSON null, which maps to a null builder field as in the
                // streaming path.
                final JsonNode fieldValue = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "profileACI":
                            builder.profileACI = (fieldValue.isNull()) ? null : this.profileACIParser.parse(fieldValue);
                            break;
                        case "ageBand":
                            builder.ageBand = (fieldValue.isNull()) ? null : this.ageBandParser.parse(fieldValue);
                            break;
                        case "pinProof":
                            builder.pinProof = (fieldValue.isNull()) ? null : this.pinProofParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException contractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(contractException,
                            fieldName + " failed to parse when parsing SetAgeBandRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field check as the streaming path, so both entry points treat a
            // missing or failed ageBand alike.
            JsonParsingUtils.checkNotNull(builder.ageBand, this, "ageBand");
        return new SetAgeBandRequest(builder);}
    }}
