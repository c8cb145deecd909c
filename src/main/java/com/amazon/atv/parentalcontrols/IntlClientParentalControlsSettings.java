/*
 * Immutable pairing of a Client with a ratingsRestricted flag, plus a Jackson-based parser that
 * builds it from either a streaming JsonParser or a JsonNode tree. Both parse paths write into a
 * mutable Builder and log and continue past any field whose parse throws JsonContractException.
 * They then check the required fields and call the private constructor, which rejects a null
 * client. Each public parse call runs inside a trace that is closed in finally.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>Java Immutable type for IntlClientParentalControlsSettings.</p>
 * This class is thread safe.
 */
public class IntlClientParentalControlsSettings {

    /**
     * False when the JSON omits the key, sends an explicit null, or the value raises a
     * JsonContractException, since the builder's primitive starts false and such failures are only
     * logged.
     */
    public final boolean ratingsRestricted;

    public final Client client;

    /**
     * Private, so only code in this class, here the Parser, creates instances; a null client
     * throws a NullPointerException.
     */
    private IntlClientParentalControlsSettings(final Builder builder) {
        this.ratingsRestricted = builder.ratingsRestricted;
        this.client = Preconditions.checkNotNull(builder.client,
                "Unexpected null field: client");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof IntlClientParentalControlsSettings)) {
            return false;
        } else {
            final IntlClientParentalControlsSettings other = (IntlClientParentalControlsSettings) o;
            // Objects.equal receives the boolean autoboxed, so the comparison is by value and true
            // matches true.
            return Objects.equal(ratingsRestricted, other.ratingsRestricted)
                    && Objects.equal(client, other.client);
        }
    }

    @Override
    public int hashCode() {
        // Both values feed one array hash, so two settings that are equal by the fields above get
        // equal hash codes.
        return Arrays.hashCode(new Object[] {
                ratingsRestricted,
                client,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ratingsRestricted", ratingsRestricted)
                .add("client", client)
                .toString();
    }

    public static class Builder {
        public boolean ratingsRestricted;
        public Client client;
    }

    public static class Parser extends JacksonJsonParserBase<IntlClientParentalControlsSettings> {

        /**
         * Created once and reused for every client value this parser reads.
         */
        private final Client.Parser mClientParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mClientParser = new Client.Parser(objectMapper);
        }

        /**
         * Tree variant: iterates the keys of an already-read object, so unknown keys reach the
         * empty default case and need no skipping.
         */
        private IntlClientParentalControlsSettings parseInternal(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "IntlClientParentalControlsSettings");
            final Builder builder = new Builder();

            for (final Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "ratingsRestricted":
                            // A JSON null can't be stored in the primitive, so it becomes a
                            // contract error that the catch below logs; for example
                            // {"ratingsRestricted":null} with a valid client yields
                            // ratingsRestricted false.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException(
                                        "primitive field ratingsRestricted can't be null");
                            }
                            builder.ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "client":
                            builder.client = (fieldNode.isNull()) ? null : mClientParser.parse(fieldNode);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught; any other IOException still ends the
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing IntlClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.ratingsRestricted, this, "ratingsRestricted");
            // The constructor repeats the client null check with Guava, so a settings object never
            // holds a null client.
            JsonParsingUtils.checkNotNull(builder.client, this, "client");

            return new IntlClientParentalControlsSettings(builder);
        }

        @Override
        public IntlClientParentalControlsSettings parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace closes in finally even when parsing throws; the "Parse" and "ParseTree"
            // labels separate streaming calls from tree calls.
            final Object trace = proxy.beginTrace("IntlClientParentalControlsSettings:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public IntlClientParentalControlsSettings parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("IntlClientParentalControlsSettings:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming variant: the caller must position the parser on the object's START_OBJECT
         * token, and nested parsers are handed the parser on their field's value.
         */
        private IntlClientParentalControlsSettings parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            final JsonToken firstToken = jsonParser.getCurrentToken();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, firstToken, jsonParser);

            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Moves from the field name onto its value, so the null test and the nested
                // parsers see the value's first token.
                jsonParser.nextToken();
                final JsonToken fieldToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "ratingsRestricted":
                            if (fieldToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field ratingsRestricted can't be null");
                            }
                            builder.ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                            break;
                        case "client":
                            builder.client = (fieldToken == JsonToken.VALUE_NULL) ? null : mClientParser.parse(jsonParser);
                            break;
                        default:
                            // Skips an unknown value along with any nested objects or arrays, so
                            // the loop resumes at the next key of this object and not inside the
                            // skipped value.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing IntlClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.ratingsRestricted, this, "ratingsRestricted");
            // These required-field checks match the tree path, so both entry points apply the same
            // rules.
            JsonParsingUtils.checkNotNull(builder.client, this, "client");

            return new IntlClientParentalControlsSettings(builder);
        }
    }
}
