/*
 * Pairs an optional profileACI string with an optional, deprecated challengeDetails object read
 * from JSON. The nested Parser builds a PinChallengeDetails.Parser once from the same mapper and
 * hands nested values to it. Input can be a streaming JsonParser on START_OBJECT or a JsonNode
 * tree. Values collect in a Builder, and the constructor turns its nulls into Optional.absent(),
 * so missing keys, JSON nulls and rejected values all leave a field absent rather than failing the
 * parse.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ProfileToChallengeDetails {

    /**
     * Never a null reference: absent when the key is missing, null, or failed to parse.
     */
    public final Optional<String> profileACI;

    @Deprecated public final Optional<PinChallengeDetails> challengeDetails;

    public static class Parser extends JacksonJsonParserBase<ProfileToChallengeDetails> {
        /**
         * Created once per Parser with the same mapper, then reused for every challengeDetails
         * value either path meets.
         */
        private final PinChallengeDetails.Parser mPinChallengeDetailsParser;
        private final SimpleParsers.StringParser mprofileACIParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mPinChallengeDetailsParser = new PinChallengeDetails.Parser(mapper);
            mprofileACIParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Walks field names with a plain while loop. Unknown keys are ignored, and a
         * JsonContractException from one value is reported before the next key is read.
         */
        private ProfileToChallengeDetails parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ProfileToChallengeDetails");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesItr = node.fieldNames();
            while (fieldNamesItr.hasNext()) {
                final String name = fieldNamesItr.next();
                final JsonNode child = node.get(name);
                try {
                    switch (name) {
                        case "profileACI":
                            builder.profileACI = child.isNull() ? null : mprofileACIParser.parse(child);
                            break;
                        case "challengeDetails":
                            // Delegates the nested object to the PinChallengeDetails parser; any
                            // JsonContractException that escapes it is caught below, leaving
                            // challengeDetails null and therefore absent.
                            builder.challengeDetails = child.isNull() ? null : mPinChallengeDetailsParser.parse(child);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing ProfileToChallengeDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ProfileToChallengeDetails(builder);
        }

        /**
         * Traces the streaming parse, ending the trace in finally even when parsing throws.
         */
        @Override
        public ProfileToChallengeDetails parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ProfileToChallengeDetails:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Requires the parser to sit on START_OBJECT. Each pass reads one token, stops once
         * outside the object, skips anything that isn't a field name, and steps onto the value
         * before dispatching on the key.
         */
        private ProfileToChallengeDetails parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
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
                parser.nextToken();
                final JsonToken tokt = parser.getCurrentToken();
                try {
                    switch (name) {
                        case "profileACI":
                            builder.profileACI = tokt == JsonToken.VALUE_NULL ? null : mprofileACIParser.parse(parser);
                            break;
                        case "challengeDetails":
                            // The nested parser is handed the shared JsonParser sitting on the
                            // value's start token, so both parsers advance the same token stream.
                            builder.challengeDetails = tokt == JsonToken.VALUE_NULL ? null : mPinChallengeDetailsParser.parse(parser);
                            break;
                        default:
                            // Consumes a nested array or object under an unknown key, so it can't
                            // be mistaken for this object's fields.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing ProfileToChallengeDetails so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new ProfileToChallengeDetails(builder);
        }

        /**
         * Tree entry point with its own trace name.
         */
        @Override
        public ProfileToChallengeDetails parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ProfileToChallengeDetails:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    private ProfileToChallengeDetails(final Builder builder) {
                // Optional.fromNullable maps a null Builder value to Optional.absent(), so both
                // fields always hold a non-null Optional.
                profileACI = Optional.fromNullable(builder.profileACI);
                challengeDetails = Optional.fromNullable(builder.challengeDetails);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ProfileToChallengeDetails)) {
            return false;
        }
        final ProfileToChallengeDetails other = (ProfileToChallengeDetails)obj;
        // Optional equality compares contents: two absent fields are equal, and two present ones
        // compare their values.
        return Objects.equal(profileACI, other.profileACI)
                    && Objects.equal(challengeDetails, other.challengeDetails);
    }

    @Override
    public int hashCode() {
                // Hashes the two Optionals in the same order equals compares them.
                return Arrays.hashCode(new Object[] { profileACI, challengeDetails });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
                helper.add("profileACI", profileACI);
                helper.add("challengeDetails", challengeDetails);
        return helper.toString();
    }

    /**
     * Both fields start null, which the constructor reads as absent.
     */
    public static class Builder {
                public String profileACI;

                @Deprecated public PinChallengeDetails challengeDetails;

    }
}
