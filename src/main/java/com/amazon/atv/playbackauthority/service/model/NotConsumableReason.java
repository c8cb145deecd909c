/*
 * Models why an asset can't be consumed and reads it from JSON: a required message, a required
 * reason type and an optional downstream reason. Parser has two entry paths, one over an
 * already-read JsonNode tree and one over a streaming JsonParser. Both run inside a begin/end
 * trace, fill a public-field Builder one field at a time, and hand the Builder to the constructor.
 * The constructor wraps the optional field and rejects nulls in the two required ones. A field
 * that fails to parse is reported and skipped so the rest of the object is still read, and
 * required fields are checked only after the whole object has been walked.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.atv.playbackauthority.service.NotConsumableReasonType;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents a reason why an asset is not consumable. It also contains the associated downstream
 * reason.
 */
public class NotConsumableReason {
    /**
     * An explanation of why the asset is not consumable.
     */
    public final String message;


    /**
     * The reason why the asset is not consumable.
     */
    public final NotConsumableReasonType type;


    /**
     * Absent when the JSON omitted downstreamReason or gave it as null; the constructor's
     * fromNullable means this field itself is never null.
     */
    public final Optional<String> downstreamReason;

    /**
     * Builder fields are read once here; Guava's checkNotNull throws NullPointerException if
     * message or type is null, while a null downstreamReason becomes Optional.absent().
     */
    public NotConsumableReason(final NotConsumableReason.Builder builder) {
        this.downstreamReason = Optional.fromNullable(builder.downstreamReason);
        this.message = Preconditions.checkNotNull(builder.message, "Unexpected null field: message");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NotConsumableReason)) {
            return false;
        }
        // All three fields take part, the Optional wrapper included, so two reasons with absent
        // downstream reasons and equal message and type compare equal.
        final NotConsumableReason other = (NotConsumableReason) o;
        return Objects.equal(downstreamReason, other.downstreamReason)
                && Objects.equal(message, other.message)
                && Objects.equal(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hash codes.
        return Arrays.hashCode(new Object[]{downstreamReason, message, type});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("downstreamReason", downstreamReason)
                .add("message", message)
                .add("type", type)
                .toString();
    }

    public static class Parser extends JacksonJsonParserBase<NotConsumableReason> {

        /**
         * Turns the JSON value of type into a NotConsumableReasonType constant; it is built once
         * per Parser and reused for every object that Parser reads.
         */
        private final EnumParser<NotConsumableReasonType> mNotConsumableReasonTypeParser = new EnumParser<NotConsumableReasonType>(NotConsumableReasonType.class);


        /**
         * Both string fields use the same StringParser.INSTANCE; the two fields only name where it
         * is used.
         */
        private final SimpleParsers.StringParser mdownstreamReasonStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mmessageStringParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * When given a JSON tree (from readTree), parses tree into domain object
         **/
        @Override
        public NotConsumableReason parse(final JsonNode root) throws IOException, JsonContractException {
            // The handle returned here must go back to endTrace; the finally block does that even
            // when parseInternal throws.
            final Object trainingAPIRoot = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NotConsumableReason:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trainingAPIRoot);
            }
        }

        private NotConsumableReason parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "NotConsumableReason");
            final NotConsumableReason.Builder builder = new NotConsumableReason.Builder();
            // Walks the object's field names; a name matching no case falls through the switch and
            // is ignored.
            for (final Iterator<String> iter = root.fieldNames(); iter.hasNext();) {
                final String nextFieldName = iter.next();
                final JsonNode nextFieldNode = root.get(nextFieldName);

                try {

                    switch (nextFieldName) {

                        case "downstreamReason": {
                            // A JSON null and a missing field both leave the builder value null,
                            // which the constructor turns into Optional.absent().
                            builder.downstreamReason = nextFieldNode.isNull()
                                    ? null
                                    : mdownstreamReasonStringParser.parse(nextFieldNode);
                            break;
                        }

                        case "message": {
                            builder.message = nextFieldNode.isNull()
                                    ? null
                                    : mmessageStringParser.parse(nextFieldNode);
                            break;
                        }

                        case "type": {
                            builder.type = nextFieldNode.isNull()
                                    ? null
                                    : mNotConsumableReasonTypeParser.parse(nextFieldNode);
                            break;
                        }

                    }

                } catch (JsonContractException e) {
                    // The error is reported through the proxy and the loop moves on to the next
                    // name, leaving this builder field null; for message or type that null is
                    // caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextFieldName + " failed to parse when parsing NotConsumableReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // These checks run after the loop, so a required field that was absent, JSON null or
            // failed to parse reaches them as null; the constructor's own null checks sit behind
            // them.
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new NotConsumableReason(builder);
        }

        /**
         * When given a Parser directly, parses tree into domain object
         **/
        @Override
        public NotConsumableReason parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Object trainingAPIRoot = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NotConsumableReason:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trainingAPIRoot);
            }
        }

        private NotConsumableReason parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final NotConsumableReason.Builder builder = new NotConsumableReason.Builder();
            // The parser must already sit on this object's START_OBJECT token; the loop then reads
            // tokens while JsonValidator.isInsideObject accepts them.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {

                // Only field names start an entry, and each value is consumed by its case below,
                // so any other token arriving here is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String nextFieldName = jp.getCurrentName();
                // Moves onto the value, so the null test and the value parsers see the value token
                // rather than the name.
                jp.nextToken();
                final JsonToken nextFieldToken = jp.getCurrentToken();

                try {

                    switch (nextFieldName) {

                        case "downstreamReason": {
                            // Testing for VALUE_NULL keeps the string parser away from null; if
                            // the same field name appears twice, the later value overwrites the
                            // earlier one.
                            builder.downstreamReason = (nextFieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mdownstreamReasonStringParser.parse(jp);
                            break;
                        }

                        case "message": {
                            builder.message = (nextFieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mmessageStringParser.parse(jp);
                            break;
                        }

                        case "type": {
                            builder.type = (nextFieldToken == JsonToken.VALUE_NULL)
                                    ? null
                                    : mNotConsumableReasonTypeParser.parse(jp);
                            break;
                        }

                        default: {
                            // Skips a nested object or array so its inner names are not read as
                            // this object's fields; in {"message":"m","extra":{"message":null}}
                            // the inner null never reaches builder.message. On a scalar value
                            // skipChildren does nothing.
                            jp.skipChildren();
                            break;
                        }

                    }

                } catch (JsonContractException e) {
                    // Recovers the same way as the tree path: the error is reported and reading
                    // continues with the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nextFieldName + " failed to parse when parsing NotConsumableReason so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // By this point the object has been consumed up to its end, so a required field that
            // never arrived or failed to parse is still null here.
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");

            return new NotConsumableReason(builder);
        }
    }

    /**
     * Mutable holder the parsers fill one field at a time; any field may stay null until the
     * constructor checks message and type.
     */
    public static class Builder {

        public String downstreamReason;

        public String message;

        public NotConsumableReasonType type;
    }
}
