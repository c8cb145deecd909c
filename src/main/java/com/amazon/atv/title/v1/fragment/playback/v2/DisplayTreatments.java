/*
 * Builds an immutable record of an optional Provenance and a required list of Treatment values
 * from JSON. It reads either a Jackson tree (JsonNode) or a streaming JsonParser. Both paths fill
 * a mutable Builder one field at a time, then the private constructor wraps the nullable
 * provenance in Optional and rejects a null treatment list. Each public parse runs inside a trace
 * that a finally block closes. A field that throws JsonContractException is reported and skipped,
 * so a broken list only surfaces at the null check on eligibleTreatments after the loop.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DisplayTreatments {

    /**
     * Absent when the key is missing, when its value is JSON null, or when its parse failed; these
     * three cases cannot be told apart after parsing.
     */
    public final Optional<Provenance> PROVENANCE;
    /**
     * Never null once built, because the constructor throws NullPointerException for a null list.
     */
    public final ImmutableList<Treatment> eligibleTreatments;

    /**
     * Only the nested Parser creates instances, so every instance has passed the
     * eligibleTreatments null check.
     */
    private DisplayTreatments(@Nonnull final Builder builder) {
        PROVENANCE = Optional.fromNullable(builder.PROVENANCE);
        eligibleTreatments = Preconditions.checkNotNull(builder.eligibleTreatments, "Unexpected null field: eligibleTreatments");
    }

    /**
     * Public nullable fields the parser fills in any order; a key that appears twice leaves the
     * last value parsed.
     */
    public static class Builder {

        @Nullable
        public Provenance PROVENANCE;

        @Nullable
        public ImmutableList<Treatment> eligibleTreatments;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DisplayTreatments)) {
            return false;
        }

        final DisplayTreatments lhs = (DisplayTreatments) obj;
        // Compares the Optional wrappers, so two records with absent provenance and equal lists
        // are equal.
        return Objects.equal(PROVENANCE, lhs.PROVENANCE) &&
                    Objects.equal(eligibleTreatments, lhs.eligibleTreatments);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal records get equal hashes.
        return Arrays.hashCode(new Object[]{PROVENANCE,
                                            eligibleTreatments });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("PROVENANCE", PROVENANCE)
                          .add("eligibleTreatments", eligibleTreatments)
                          .toString();
    }




    /**
     * Both sub-parsers are built once per Parser and reused on every call.
     */
    public static class Parser extends JacksonJsonParserBase<DisplayTreatments> {

        private final ListParser<Treatment> mTreatmentListParser;
        private final Provenance.Parser mProvenanceParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Each list element goes through an EnumParser for Treatment, so an element it cannot
            // map fails the whole list.
            mTreatmentListParser = ListParser.newParser(new EnumParser<>(Treatment.class));
            mProvenanceParser = new Provenance.Parser(objectMapper);
        }

        private DisplayTreatments parseInternal(@Nonnull final JsonNode parseObject) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parseObject, "DisplayTreatments");
            final Builder builder = new Builder();

            final Iterator<String> fieldIterator = parseObject.fieldNames();
            while (fieldIterator.hasNext()) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValue = parseObject.get(fieldName);

                try {
                    switch(fieldName) {
                        case "PROVENANCE":
                            // A JSON null is stored as null rather than passed to the sub-parser.
                            builder.PROVENANCE = fieldValue.isNull() ? null : mProvenanceParser.parse(fieldValue);
                            break;
                        case "eligibleTreatments":
                            builder.eligibleTreatments = fieldValue.isNull() ? null : mTreatmentListParser.parse(fieldValue);
                            break;
                        // Unknown keys are ignored; a tree needs no skipping because values are
                        // fetched by name.
                        default:
                            break;
                    }
                } catch (JsonContractException ex) {
                    // The exception is reported and the loop moves on, leaving the field at
                    // whatever an earlier key set, usually null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing DisplayTreatments so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after every key, so a missing, null or failed list is caught here and not
            // inside the loop.
            JsonParsingUtils.checkNotNull(builder.eligibleTreatments, this, "eligibleTreatments");

            return new DisplayTreatments(builder);
        }

        private DisplayTreatments parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must have already advanced the parser onto the object's START_OBJECT
            // token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken currentToken = parser.getCurrentToken();

                if (currentToken == JsonToken.FIELD_NAME) {
                    final String currentndName = parser.getCurrentName();
                    // Moves onto the value so fieldToken is its first token, such as VALUE_NULL or
                    // START_ARRAY.
                    parser.nextToken();
                    final JsonToken fieldToken = parser.getCurrentToken();

                    try {
                        switch(currentndName) {
                            case "PROVENANCE":
                                builder.PROVENANCE = fieldToken == JsonToken.VALUE_NULL ? null : mProvenanceParser.parse(parser);
                                break;
                            case "eligibleTreatments":
                                builder.eligibleTreatments = fieldToken == JsonToken.VALUE_NULL ? null : mTreatmentListParser.parse(parser);
                                break;
                            default:
                                // Steps over nested values of unknown keys. With
                                // {"x":{"eligibleTreatments":null}} and no skip, the inner key
                                // would be read as this object's field.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentndName + " failed to parse when parsing DisplayTreatments so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            JsonParsingUtils.checkNotNull(builder.eligibleTreatments, this, "eligibleTreatments");

            return new DisplayTreatments(builder);
        }

        @Override
        public DisplayTreatments parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceDisplayTreatments = serviceTypesProxy.beginTrace("DisplayTreatments:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Runs even when parsing throws, so every trace opened here is closed.
                serviceTypesProxy.endTrace(traceDisplayTreatments);
            }
        }

        @Override
        public DisplayTreatments parse(@Nonnull final JsonNode parseObject) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree input uses its own trace label, so tree and streaming parses can be told apart.
            final Object traceDisplayTreatments = serviceTypesProxy.beginTrace("DisplayTreatments:ParseTree");
            try {
                return parseInternal(parseObject);
            } finally {
                serviceTypesProxy.endTrace(traceDisplayTreatments);
            }
        }

    }
}
