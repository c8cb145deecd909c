/*
 * Holds a required restriction reason and restriction type, both enum values, and parses them from
 * JSON either token by token or from a JsonNode tree. The parse methods fill a public Builder and
 * read every field. After that, they check that both fields were set and only then build the
 * object. These fields are plain values rather than Optional, and the constructor rejects null a
 * second time through Preconditions. Each parse runs inside a ServiceTypesProxy trace that a
 * finally block closes.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

public class LinearRestriction {

    public static class Parser extends JacksonJsonParserBase<LinearRestriction> {

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Maps the reason value to a RestrictionReason constant through EnumParser.
         */
        private final EnumParser<RestrictionReason> mrestrictionReasonParser =
            new EnumParser<RestrictionReason>(RestrictionReason.class);

        /**
         * Maps the type value to a TitleRestrictionType constant through EnumParser.
         */
        private final EnumParser<TitleRestrictionType> mtitleRestrictionTypeParser =
            new EnumParser<TitleRestrictionType>(TitleRestrictionType.class);

        @Override
        public LinearRestriction parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("LinearRestriction:Parse");
            try {
                final LinearRestriction.Builder builder = new LinearRestriction.Builder();
                // The parser must already be on START_OBJECT when this method is called.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

                // For example, {"reason":R,"type":T,"other":{}} sets both fields and skips other.
                // A repeated key overwrites the earlier value.
                while (true) {
                    final JsonToken token = parser.nextToken();
                    if (!JsonValidator.isInsideObject(token)) {
                        break;
                    }
                    if (token != JsonToken.FIELD_NAME) {
                        continue;
                    }
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "reason":
                                // A JSON null leaves reason unset, which the required-field check
                                // after the loop then sees.
                                builder.reason = valueToken == JsonToken.VALUE_NULL ?
                                    null : mrestrictionReasonParser.parse(parser);
                                break;
                            case "type":
                                builder.type = valueToken == JsonToken.VALUE_NULL ?
                                    null : mtitleRestrictionTypeParser.parse(parser);
                                break;
                            default:
                                // Skips the nested content of an unknown field, so the next field
                                // name is read next.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // A value that fails enum parsing is logged and left null; the loop
                        // continues, and the required-field checks after it then apply to that
                        // null.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing LinearRestriction so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Both fields are required: a missing, null or unparsable reason or type is
                // checked here with JsonParsingUtils.checkNotNull before construction.
                JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                return new LinearRestriction(builder);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public LinearRestriction parse(final JsonNode json)
            throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object span = proxy.beginTrace("LinearRestriction:ParseTree");
            try {
                // Rejects non-object input first.
                JsonParsingUtils.throwIfNotObject(json, "LinearRestriction");

                final LinearRestriction.Builder builder = new LinearRestriction.Builder();

                Iterator<String> fieldNames = json.fieldNames();
                while (fieldNames.hasNext()) {
                    final String fieldName = fieldNames.next();
                    // Unknown keys are ignored by the default branch, and tree access needs no
                    // skipping.
                    final JsonNode fieldValue = json.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "reason":
                                builder.reason = fieldValue.isNull() ?
                                    null : mrestrictionReasonParser.parse(fieldValue);
                                break;
                            case "type":
                                builder.type = fieldValue.isNull() ?
                                    null : mtitleRestrictionTypeParser.parse(fieldValue);
                                break;
                            default:
                                break;
                        }
                    } catch (JsonContractException ex) {
                        // Logs the failed field and carries on, leaving it null for the checks
                        // below.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            fieldName + " failed to parse when parsing LinearRestriction so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Applies the same required-field checks as the streaming path, so both kinds of
                // input enforce the same rules.
                JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
                JsonParsingUtils.checkNotNull(builder.type, this, "type");
                return new LinearRestriction(builder);
            } finally {
                proxy.endTrace(span);
            }
        }
    }

    /**
     * Mutable holder whose fields may be null until the parser checks them.
     */
    public static class Builder {
        public TitleRestrictionType type;

        public RestrictionReason reason;
    }

    /**
     * The reason for which this {@link LinearRestriction} exists
     */
    public final RestrictionReason reason;

    /**
     * Specifies the type of linear restriction
     */
    public final TitleRestrictionType type;

    private LinearRestriction(final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with this message if a Builder
        // reaches the constructor with reason still null; the next line does the same for type.
        this.reason = Preconditions.checkNotNull(builder.reason, "Unexpected null field: reason");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinearRestriction)) {
            return false;
        }
        final LinearRestriction other = (LinearRestriction) o;
        // Compares the two enum constants, and both must match.
        return Objects.equal(reason, other.reason) && Objects.equal(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Arrays.hashCode(new Object[] { reason, type });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("reason", reason);
        stringHelper.add("type", type);
        return stringHelper.toString();
    }
}
