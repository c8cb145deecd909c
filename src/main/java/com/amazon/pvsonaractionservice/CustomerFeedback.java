/*
 * Holds one customer feedback record and converts it to and from JSON. Callers fill the mutable
 * Builder and pass it to the private constructor, which wraps each nullable field in an Optional
 * and rejects a missing feedbackOptionValue. Parser reads either a streaming JsonParser or a
 * JsonNode tree into a Builder key by key, logs and skips any field whose value breaks its
 * contract, then builds the record. Generator writes the record back out and leaves absent
 * optional fields out, so an absent field stays absent after a round trip. Both public parse entry
 * points wrap their work in a trace that is closed on return or on exception.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListGenerator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Fields are final and set once from a Builder, and two records are equal only when all eleven
 * fields match.
 */
public class CustomerFeedback {

    public final Optional<String> errorCode;

    public final Optional<String> deviceTypeId;

    /**
     * A plain long can't be absent, so a Builder that never sets it gives a record with 0 here.
     */
    public final long currentTimeUTC;

    /**
     * The only reference field that must be non-null; the constructor throws rather than store
     * null.
     */
    public final CustomerFeedbackOptions feedbackOptionValue;

    public final Optional<UxState> uxState;

    public final Optional<String> sdkVersion;

    public final Optional<String> playerType;

    public final Optional<FeedbackType> feedbackType;

    public final Optional<String> exception;

    public final Optional<String> sessionId;

    /**
     * Absent when the key is missing or its value is JSON null; otherwise it holds the strings of
     * the JSON array.
     */
    public final Optional<ImmutableList<String>> troubleshootProvided;

    /**
     * Copies each Builder field and turns null into Optional.absent(); reassigning a Builder field
     * afterwards doesn't change this record.
     */
    private CustomerFeedback(@Nonnull Builder builder) {
        errorCode = Optional.fromNullable(builder.errorCode);
        deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        currentTimeUTC = builder.currentTimeUTC;
        // Throws NullPointerException with this message when the required option was never set, so
        // no record can exist without it.
        feedbackOptionValue = Preconditions.checkNotNull(builder.feedbackOptionValue,
                "Unexpected null field: feedbackOptionValue");
        uxState = Optional.fromNullable(builder.uxState);
        sdkVersion = Optional.fromNullable(builder.sdkVersion);
        playerType = Optional.fromNullable(builder.playerType);
        feedbackType = Optional.fromNullable(builder.feedbackType);
        exception = Optional.fromNullable(builder.exception);
        sessionId = Optional.fromNullable(builder.sessionId);
        troubleshootProvided = Optional.fromNullable(builder.troubleshootProvided);
    }

    @Override
    public boolean equals(Object object) {
        // Check for referential equality
        if (object == this) {
            return true;
        }
        // Check for instance equality
        if (!(object instanceof CustomerFeedback)) {
            return false;
        }
        CustomerFeedback other = (CustomerFeedback) object;
        // Compares every field, with Optionals compared by content; the long is boxed for
        // Objects.equal, which then compares the two values.
        return
               Objects.equal(this.errorCode, other.errorCode)
            && Objects.equal(this.deviceTypeId, other.deviceTypeId)
            && Objects.equal(this.currentTimeUTC, other.currentTimeUTC)
            && Objects.equal(this.feedbackOptionValue, other.feedbackOptionValue)
            && Objects.equal(this.uxState, other.uxState)
            && Objects.equal(this.sdkVersion, other.sdkVersion)
            && Objects.equal(this.playerType, other.playerType)
            && Objects.equal(this.feedbackType, other.feedbackType)
            && Objects.equal(this.exception, other.exception)
            && Objects.equal(this.sessionId, other.sessionId)
            && Objects.equal(this.troubleshootProvided, other.troubleshootProvided)
        ;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal records always get equal
        // hash codes.
        return Objects.hashCode(
            errorCode,
            deviceTypeId,
            currentTimeUTC,
            feedbackOptionValue,
            uxState,
            sdkVersion,
            playerType,
            feedbackType,
            exception,
            sessionId,
            troubleshootProvided
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("errorCode", errorCode)
            .add("deviceTypeId", deviceTypeId)
            .add("currentTimeUTC", currentTimeUTC)
            .add("feedbackOptionValue", feedbackOptionValue)
            .add("uxState", uxState)
            .add("sdkVersion", sdkVersion)
            .add("playerType", playerType)
            .add("feedbackType", feedbackType)
            .add("exception", exception)
            .add("sessionId", sessionId)
            .add("troubleshootProvided", troubleshootProvided)
            .toString();
    }

    /**
     * Public, mutable and unchecked until build time; only feedbackOptionValue is enforced by the
     * constructor, and the long simply keeps its default of 0 when unset.
     */
    public static class Builder {

        // This field is nullable
        public String errorCode;

        // This field is nullable
        public String deviceTypeId;

        // This field is required
        public long currentTimeUTC;

        // This field is required
        public CustomerFeedbackOptions feedbackOptionValue;

        // This field is nullable
        public UxState uxState;

        // This field is nullable
        public String sdkVersion;

        // This field is nullable
        public String playerType;

        // This field is nullable
        public FeedbackType feedbackType;

        // This field is nullable
        public String exception;

        // This field is nullable
        public String sessionId;

        // This field is nullable
        public ImmutableList<String> troubleshootProvided;

    }

    /**
     * Holds one parser for each field type; they are created with each Parser instance and reused
     * on every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<CustomerFeedback> {

        private final EnumParser<CustomerFeedbackOptions> mCustomerFeedbackOptionsParser = new EnumParser<>(CustomerFeedbackOptions.class);

        private final ListParser<String> mtroubleshootStepsListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        private final EnumParser<FeedbackType> mFeedbackTypeParser = new EnumParser<>(FeedbackType.class);

        private final EnumParser<UxState> mUxStateParser = new EnumParser<>(UxState.class);

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * @param objectMapper the ObjectMapper used to parse the JSON.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        @Override
        public CustomerFeedback parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace token is ended in finally, so the trace closes whether parsing returns
            // normally or throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("CustomerFeedback:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private CustomerFeedback parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {

            final CustomerFeedback.Builder builder = new CustomerFeedback.Builder();
            // The caller must already have moved the parser onto the object's opening brace; any
            // other current token fails here before a field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each pass reads one token, and the loop runs while the validator reports that the
            // token is still inside this object; nested values are consumed by the field parsers
            // or skipped, so they never reach this loop.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // Only key tokens start a field; any other token here is passed over by the next
                // step of the loop.
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = parser.getCurrentName();
                    // Moves from the key onto its value, so that the field parser starts on the
                    // value token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
                    try {
                        // A repeated key runs its case again and overwrites the earlier value in
                        // the builder.
                        switch (currentName) {
                            case "errorCode":
                                builder.errorCode =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mStringParser.parse(parser);
                                break;
                            case "deviceTypeId":
                                builder.deviceTypeId =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mStringParser.parse(parser);
                                break;
                            case "currentTimeUTC":
                                // JSON null can't be stored in a long, so it is rejected; the
                                // catch below logs it, and the builder keeps its previous value,
                                // which is 0 if the key wasn't seen before.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field currentTimeUTC can't be null");
                                }
                                builder.currentTimeUTC =
                                SimpleParsers.parsePrimitiveLong(parser)
                                ;
                                break;
                            case "feedbackOptionValue":
                                // JSON null leaves the required option null in the builder; the
                                // check after the loop deals with it.
                                builder.feedbackOptionValue =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mCustomerFeedbackOptionsParser.parse(parser);
                                break;
                            case "uxState":
                                builder.uxState =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mUxStateParser.parse(parser);
                                break;
                            case "sdkVersion":
                                builder.sdkVersion =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mStringParser.parse(parser);
                                break;
                            case "playerType":
                                builder.playerType =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mStringParser.parse(parser);
                                break;
                            case "feedbackType":
                                builder.feedbackType =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mFeedbackTypeParser.parse(parser);
                                break;
                            case "exception":
                                builder.exception =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mStringParser.parse(parser);
                                break;
                            case "sessionId":
                                builder.sessionId =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mStringParser.parse(parser);
                                break;
                            case "troubleshootProvided":
                                builder.troubleshootProvided =
                                (currentToken == JsonToken.VALUE_NULL) ? null: mtroubleshootStepsListParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are ignored: skipChildren jumps over a nested
                                // object or array to its closing token and does nothing for a
                                // scalar, which the next loop step then passes.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex, currentName + " failed to parse when parsing CustomerFeedback so we " +
                                        "may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.currentTimeUTC, this, "currentTimeUTC");

            // Runs only after every key has been read, so key order in the input doesn't matter; a
            // feedbackOptionValue that was missing, null or failed to parse is checked here before
            // the constructor runs.
            JsonParsingUtils.checkNotNull(builder.feedbackOptionValue, this, "feedbackOptionValue");

            return new CustomerFeedback(builder);
        }

        @Override
        public CustomerFeedback parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Same trace handling as the streaming entry point, under a separate trace name so the
            // two paths can be told apart.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("CustomerFeedback:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        private CustomerFeedback parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {

            // Rejects a node that isn't a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "CustomerFeedback");

            final CustomerFeedback.Builder builder = new CustomerFeedback.Builder();

            // Walks the object's field names; the tree is already built, so there is no token
            // position to manage and unknown keys need no skipping.
            for (Iterator<String> itr = node.fieldNames(); itr.hasNext();) {
                final String currentName = itr.next();
                final JsonNode childNode = node.get(currentName);

                try {
                    switch (currentName) {
                        case "errorCode":
                            builder.errorCode =
                                (childNode.isNull()) ? null: mStringParser.parse(childNode);
                            break;
                        case "deviceTypeId":
                            builder.deviceTypeId =
                                (childNode.isNull()) ? null: mStringParser.parse(childNode);
                            break;
                        case "currentTimeUTC":
                            // As in the streaming path, the catch below logs a null timestamp and
                            // currentTimeUTC stays at its default of 0.
                            if (childNode.isNull()) {
                                throw new JsonContractException("primitive field currentTimeUTC can't be null");
                            }
                            builder.currentTimeUTC =
                                SimpleParsers.parsePrimitiveLong(childNode)
                            ;
                            break;
                        case "feedbackOptionValue":
                            builder.feedbackOptionValue =
                                (childNode.isNull()) ? null: mCustomerFeedbackOptionsParser.parse(childNode);
                            break;
                        case "uxState":
                            builder.uxState =
                                (childNode.isNull()) ? null: mUxStateParser.parse(childNode);
                            break;
                        case "sdkVersion":
                            builder.sdkVersion =
                                (childNode.isNull()) ? null: mStringParser.parse(childNode);
                            break;
                        case "playerType":
                            builder.playerType =
                                (childNode.isNull()) ? null: mStringParser.parse(childNode);
                            break;
                        case "feedbackType":
                            builder.feedbackType =
                                (childNode.isNull()) ? null: mFeedbackTypeParser.parse(childNode);
                            break;
                        case "exception":
                            builder.exception =
                                (childNode.isNull()) ? null: mStringParser.parse(childNode);
                            break;
                        case "sessionId":
                            builder.sessionId =
                                (childNode.isNull()) ? null: mStringParser.parse(childNode);
                            break;
                        case "troubleshootProvided":
                            builder.troubleshootProvided =
                                (childNode.isNull()) ? null: mtroubleshootStepsListParser.parse(childNode);
                            break;
                        // Unknown keys are ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex, currentName + " failed to parse when parsing CustomerFeedback so we " +
                                    "may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.currentTimeUTC, this, "currentTimeUTC");

            JsonParsingUtils.checkNotNull(builder.feedbackOptionValue, this, "feedbackOptionValue");

            return new CustomerFeedback(builder);
        }
    }

    /**
     * Writes fields in a fixed order, whatever the order was in the parsed input; its per-type
     * generators are public fields created with each instance.
     */
    public static class Generator implements JacksonJsonGenerator<CustomerFeedback> {

        public final EnumGenerator<CustomerFeedbackOptions> mCustomerFeedbackOptionsGenerator = EnumGenerator.newGenerator();

        public final SimpleGenerators.StringGenerator mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        public final ListGenerator<String> mtroubleshootStepsListGenerator = new ListGenerator<>(SimpleGenerators.StringGenerator.INSTANCE);

        public final EnumGenerator<UxState> mUxStateGenerator = EnumGenerator.newGenerator();

        public final EnumGenerator<FeedbackType> mFeedbackTypeGenerator = EnumGenerator.newGenerator();

        public Generator() {
        }

        @Override
        public void generate(@Nonnull final CustomerFeedback object, @Nonnull final JsonGenerator generator) throws IOException {
            // Opens the object, and the writeEndObject at the end closes it; every field is
            // written between the two.
            generator.writeStartObject();

            // Absent optional fields are left out rather than written as null; the parser maps
            // both a missing key and JSON null to absent, so either form reads back the same.
            if (object.errorCode.isPresent()) {
                generator.writeFieldName("errorCode");
                mStringGenerator.generate(object.errorCode.get(), generator);
            }
            if (object.deviceTypeId.isPresent()) {
                generator.writeFieldName("deviceTypeId");
                mStringGenerator.generate(object.deviceTypeId.get(), generator);
            }

            // Required fields are written without a check; a record whose Builder never set
            // currentTimeUTC still gets this key, with its value 0.
            generator.writeFieldName("currentTimeUTC");
            SimpleGenerators.generatePrimitiveLong(object.currentTimeUTC, generator)
                    ;

            generator.writeFieldName("feedbackOptionValue");
            // No presence check is needed, since the constructor guarantees that this field is
            // non-null.
            mCustomerFeedbackOptionsGenerator.generate(object.feedbackOptionValue, generator);

            if (object.uxState.isPresent()) {
                generator.writeFieldName("uxState");
                mUxStateGenerator.generate(object.uxState.get(), generator);
            }
            if (object.sdkVersion.isPresent()) {
                generator.writeFieldName("sdkVersion");
                mStringGenerator.generate(object.sdkVersion.get(), generator);
            }
            if (object.playerType.isPresent()) {
                generator.writeFieldName("playerType");
                mStringGenerator.generate(object.playerType.get(), generator);
            }
            if (object.feedbackType.isPresent()) {
                generator.writeFieldName("feedbackType");
                mFeedbackTypeGenerator.generate(object.feedbackType.get(), generator);
            }
            if (object.exception.isPresent()) {
                generator.writeFieldName("exception");
                mStringGenerator.generate(object.exception.get(), generator);
            }
            if (object.sessionId.isPresent()) {
                generator.writeFieldName("sessionId");
                mStringGenerator.generate(object.sessionId.get(), generator);
            }
            if (object.troubleshootProvided.isPresent()) {
                generator.writeFieldName("troubleshootProvided");
                mtroubleshootStepsListGenerator.generate(object.troubleshootProvided.get(), generator);
            }

            generator.writeEndObject();
        }
    }
}
