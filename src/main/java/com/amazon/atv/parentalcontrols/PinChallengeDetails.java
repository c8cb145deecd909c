/*
 * Holds one PIN challenge: a restriction type, an optional nested alternative challenge of the
 * same class, an optional profile string, a PIN length and a message. The nested Parser reads a
 * JSON object either from a streaming JsonParser or from a JsonNode tree. It fills a mutable
 * Builder key by key, and the private constructor turns that Builder into the immutable value.
 * Each public parse method wraps its parseInternal in a trace that it begins and ends on the
 * shared ServiceTypesProxy instance. A field that throws JsonContractException is reported to that
 * proxy and skipped, and type and localisedMessage are checked only after all keys are read.
 */
package com.amazon.atv.parentalcontrols;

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
 * PIN Challenge Details.
 */
public class PinChallengeDetails
{
    /**
     * Required: the constructor throws NullPointerException if the Builder still holds null here.
     */
    public final TitleRestrictionType type;
    /**
     * Lets one challenge point to another of the same class, so challenges can nest to any depth;
     * absent when the key is missing or null.
     */
    public final Optional<PinChallengeDetails> alternativeChallenge;
    public final Optional<String> pinProfileACI;
    /**
     * A primitive, so a missing or rejected pinLength key leaves the Builder default of 0 rather
     * than an absent value.
     */
    public final int pinLength;
    public final String localisedMessage;

    /**
     * Only reachable through the Parser, which fills the Builder; null optional fields become
     * absent, and null required fields throw here.
     */
    private PinChallengeDetails(final Builder builder)
    {
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.alternativeChallenge = Optional.fromNullable(builder.alternativeChallenge);
        this.pinProfileACI = Optional.fromNullable(builder.pinProfileACI);
        this.pinLength = builder.pinLength;
        this.localisedMessage = Preconditions.checkNotNull(builder.localisedMessage, "Unexpected null field: localisedMessage");
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (obj instanceof PinChallengeDetails)
        {
            final PinChallengeDetails other = (PinChallengeDetails) obj;
            // pinLength is autoboxed for Objects.equal, and alternativeChallenge compares nested
            // challenges through this same method, level by level.
            return Objects.equal(type, other.type)
                && Objects.equal(alternativeChallenge, other.alternativeChallenge)
                && Objects.equal(pinProfileACI, other.pinProfileACI)
                && Objects.equal(pinLength, other.pinLength)
                && Objects.equal(localisedMessage, other.localisedMessage)
                ;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, in the same order, so equal instances
        // always get equal hash codes.
        return Arrays.hashCode(new Object[]{type, alternativeChallenge , pinProfileACI , pinLength , localisedMessage});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("type", type);
        helper.add("alternativeChallenge", alternativeChallenge);
        helper.add("pinProfileACI", pinProfileACI);
        helper.add("pinLength", pinLength);
        helper.add("localisedMessage", localisedMessage);
        return helper.toString();
    }

    /**
     * Mutable holder with no checks of its own; fields start as null or 0, and the last write to a
     * field wins if a key repeats.
     */
    public static class Builder
    {
        public TitleRestrictionType type;
        public PinChallengeDetails alternativeChallenge;
        public String pinProfileACI;
        public int pinLength;
        public String localisedMessage;
    }

    /**
     * The three field parsers are created once per Parser instance and reused for every object it
     * reads, including nested alternative challenges.
     */
    public static class Parser extends JacksonJsonParserBase<PinChallengeDetails>
    {
        private final EnumParser<TitleRestrictionType> mtitleRestrictionTypeParser= new EnumParser<>(TitleRestrictionType.class);
        private final SimpleParsers.StringParser mpinProfileACIParser= SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mlocalisedMessageParser= SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper map)
        {
            super(map);
        }

        /**
         * Precondition: the stream is on the START_OBJECT token, which checkEqual verifies before
         * any key is read.
         */
        private PinChallengeDetails parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true)
            {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token))
                {
                    break;
                }
                // Only field names start a key-value pair; any other token inside the object is
                // stepped over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Moves onto the value's first token, which the cases below read to decide between
                // null and a real value.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try
                {
                    switch (fieldName)
                    {
                        case "type":
                            // An explicit JSON null stores null, which the required-field check
                            // after the loop then rejects.
                            builder.type = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mtitleRestrictionTypeParser.parse(parser);
                            break;
                        case "alternativeChallenge":
                            // Recurses through the public, traced parse method, so each nesting
                            // level opens its own trace.
                            builder.alternativeChallenge = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : parse(parser);
                            break;
                        case "pinProfileACI":
                            builder.pinProfileACI = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mpinProfileACIParser.parse(parser);
                            break;
                        case "pinLength":
                            // The throw is caught below, so a null pinLength is reported and the
                            // field keeps its earlier value, 0 unless an earlier pinLength key set
                            // it.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pinLength can't be null");
                            }
                            builder.pinLength = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "localisedMessage":
                            builder.localisedMessage = (currentToken == JsonToken.VALUE_NULL)
                                ? null
                                : mlocalisedMessageParser.parse(parser);
                            break;
                        default:
                            // For an unknown key whose value is an object or array, this skips to
                            // its closing token so the next nextToken lands on the following key;
                            // for a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Only JsonContractException is caught, so IOException and JsonParseException
                    // still end the parse. For example, "pinLength": null is reported here, and
                    // the loop goes on with the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "PinChallengeDetails"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked here, after the loop, because JSON keys may arrive in
            // any order.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.localisedMessage, this, "localisedMessage");
            return new PinChallengeDetails(builder);
        }

        /**
         * Public entry point for the streaming path; endTrace sits in finally, so the trace closes
         * even when parsing throws.
         */
        @Override
        public PinChallengeDetails parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PinChallengeDetails" + ":Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree path: the whole object is already in memory, so unknown keys need no skipping, and
         * a non-object root is rejected before any field is read.
         */
        private PinChallengeDetails parseInternal(final JsonNode treeRoot) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(treeRoot, "PinChallengeDetails");
            final Builder builder = new Builder();

            Iterator<String> iter = treeRoot.fieldNames();
            while (iter.hasNext())
            {
                final String fieldName = iter.next();
                // The name comes from this node's own field iterator, so the lookup finds that
                // key's value, which may be a JSON null node.
                final JsonNode node = treeRoot.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "type":
                            builder.type = (node.isNull())
                                ? null
                                : mtitleRestrictionTypeParser.parse(node);
                            break;
                        case "alternativeChallenge":
                            // Recurses through the traced tree-based parse, mirroring the
                            // streaming path.
                            builder.alternativeChallenge = (node.isNull())
                                ? null
                                : parse(node);
                            break;
                        case "pinProfileACI":
                            builder.pinProfileACI = (node.isNull())
                                ? null
                                : mpinProfileACIParser.parse(node);
                            break;
                        case "pinLength":
                            // Same rule as the streaming path: the throw is caught below, and
                            // pinLength keeps its earlier value.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field pinLength can't be null");
                            }
                            builder.pinLength = SimpleParsers.parsePrimitiveInt(node);
                            break;
                        case "localisedMessage":
                            builder.localisedMessage = (node.isNull())
                                ? null
                                : mlocalisedMessageParser.parse(node);
                            break;
                        default:
                            break;
                    }
                }
                catch (final JsonContractException e)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing " + "PinChallengeDetails"
                        + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, so both inputs accept and reject
            // the same objects.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.localisedMessage, this, "localisedMessage");
            return new PinChallengeDetails(builder);
        }

        @Override
        public PinChallengeDetails parse(final JsonNode treeRoot) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":ParseTree" label sets this path apart from the streaming ":Parse" trace.
            final Object trace = proxy.beginTrace("PinChallengeDetails" + ":ParseTree");
            try
            {
                return parseInternal(treeRoot);
            }
            finally
            {
                proxy.endTrace(trace);
            }
        }

    }
}
