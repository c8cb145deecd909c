/*
 * Holds a seed, made of its text, a list of items and an optional list of actions, and parses it
 * from JSON. Each Parser offers a JsonNode tree walk and a streaming JsonParser read; each is
 * traced and fills a Seed.Builder one field at a time. The Action and Item lists are parsed by
 * ListParser wrappers around element parsers that are built once per Parser. A field that fails
 * its contract is reported and skipped. seedText and seedItems are checked for null after all
 * fields are read, and the constructor enforces them again.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A seed: its text, items and optional actions.
 */
public class Seed {

    /**
     * Absent when seedActions was missing from the JSON or set to null.
     */
    public final Optional<ImmutableList<Action>> seedActions;
    public final String seedText;
    public final ImmutableList<Item> seedItems;

    /**
     * seedText and seedItems must be non-null or NullPointerException is thrown; seedActions is
     * the only field that may be null here.
     */
    private Seed(Builder builder) {
        this.seedActions = Optional.fromNullable(builder.seedActions);
        this.seedText = Preconditions.checkNotNull(builder.seedText, "Unexpected null field: seedText");
        this.seedItems = Preconditions.checkNotNull(builder.seedItems, "Unexpected null field: seedItems");
    }

    /**
     * Compares all three fields with Objects.equals. No superclass state takes part.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Seed)) {
            return false;
        }

        Seed that = (Seed) obj;
        return java.util.Objects.equals(seedActions, that.seedActions)
                && java.util.Objects.equals(seedText, that.seedText)
                && java.util.Objects.equals(seedItems, that.seedItems);
    }

    /**
     * Hashes the same three fields that equals compares, keeping equal seeds' hashes equal.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                seedActions,
                seedText,
                seedItems,
            });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        ts.add("seedActions", seedActions);
        ts.add("seedText", seedText);
        ts.add("seedItems", seedItems);
        return ts.toString();
    }

    /**
     * Builder for Seed
     */
    public static class Builder {

        /**
         * Actions for this seed
         */
        public ImmutableList<Action> seedActions;
        /**
         * the seed text
         */
        public String seedText;
        /**
         * list of Items for the seed items
         */
        public ImmutableList<Item> seedItems;

    }

    /**
     * Holds only sub-parsers created in its constructor, and every parse call builds a fresh
     * Seed.Builder.
     */
    public static class Parser extends JacksonJsonParserBase<Seed> {

        private final ListParser<Action> mActionListParser;

        private final SimpleParsers.StringParser mStringParser;

        private final ListParser<Item> mItemListParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // seedActions and seedItems are JSON arrays. ListParser hands each element to an
            // Action or Item parser and collects the results into an ImmutableList.
            mActionListParser = ListParser.newParser(
                    new Action.Parser(objectMapper));
            mItemListParser = ListParser.newParser(
                    new Item.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Walks the node's fields in order; keys other than the three handled here are ignored.
         */
        private Seed parseInternal(final JsonNode node) throws IOException, JsonContractException {

            // Fails on any non-object node before a builder field is touched.
            JsonParsingUtils.throwIfNotObject(node, "Seed");
            Seed.Builder builder = new Seed.Builder();

            for (Iterator<String> fieldsIt = node.fieldNames(); fieldsIt.hasNext(); ) {
                final String fieldName = fieldsIt.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "seedActions": {
                            ImmutableList<Action> value = null;
                            // A JSON null leaves seedActions null, which the constructor turns
                            // into Optional.absent().
                            if (!fieldNode.isNull()) {
                                value = mActionListParser.parse(fieldNode);
                            }
                            builder.seedActions = value;
                            break;
                        }

                        case "seedText": {
                            String value = null;
                            if (!fieldNode.isNull()) {
                                value = mStringParser.parse(fieldNode);
                            }
                            builder.seedText = value;
                            break;
                        }

                        case "seedItems": {
                            ImmutableList<Item> value = null;
                            if (!fieldNode.isNull()) {
                                value = mItemListParser.parse(fieldNode);
                            }
                            builder.seedItems = value;
                            break;
                        }

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failed field and continues with the rest instead of aborting the
                    // seed. A failed seedText or seedItems stays null and is caught by the checks
                    // below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Seed so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Runs after the loop because fields may appear in any order. For example,
            // {"seedText":"x"} with no seedItems passes the first check and fails the second.
            JsonParsingUtils.checkNotNull(builder.seedText, this, "seedText");
            JsonParsingUtils.checkNotNull(builder.seedItems, this, "seedItems");

            return new Seed(builder);
        }

        @Override
        public Seed parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("Seed:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        public Seed parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("Seed:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

        }

        /**
         * Requires the parser to sit on START_OBJECT. Only FIELD_NAME tokens are acted on; any
         * other token inside the object is passed over.
         */
        private Seed parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Seed.Builder builder = new Seed.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                JsonToken token = parser.getCurrentToken();

                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Advances from the name to the value token, which the null test and the
                // sub-parsers expect to see.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "seedActions": {
                            ImmutableList<Action> value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mActionListParser.parse(parser);
                            }
                            builder.seedActions = value;
                            break;
                        }

                        case "seedText": {
                            String value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mStringParser.parse(parser);
                            }
                            builder.seedText = value;
                            break;
                        }

                        case "seedItems": {
                            ImmutableList<Item> value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mItemListParser.parse(parser);
                            }
                            builder.seedItems = value;
                            break;
                        }

                        default:
                            // skipChildren consumes a whole nested object or array for an unknown
                            // key, so its contents are not read as seed fields. A scalar value
                            // needs no skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Seed so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Same required-field checks as the tree path.
            JsonParsingUtils.checkNotNull(builder.seedText, this, "seedText");
            JsonParsingUtils.checkNotNull(builder.seedItems, this, "seedItems");

            return new Seed(builder);
        }

    }
}
