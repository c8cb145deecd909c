/*
 * Models a seed made of a required list of items, an optional list of actions and required text,
 * and parses it from JSON. Parser offers a token-stream path and a JsonNode path. Each one fills a
 * Builder key by key, logs and skips a field whose value raises JsonContractException, checks that
 * seedItems and seedText are set, then builds the instance. The constructor rejects null items or
 * text and wraps the actions in a Guava Optional.
 */
package com.amazon.atv.discovery;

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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Seed {

    /**
     * The Item and Action parsers are each wrapped in a ListParser, so a JSON array becomes an
     * ImmutableList of parsed elements; they are created once per Parser and reused.
     */
    public static class Parser extends JacksonJsonParserBase<Seed> {
        private final ListParser<Item> mItemListParser;
        private final ListParser<Action> mActionListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mItemListParser = ListParser.newParser(new Item.Parser(mapper));
            mActionListParser = ListParser.newParser(new Action.Parser(mapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: key order in the node does not matter, unknown keys fall to the empty
         * default, and a JSON null leaves the builder field null.
         */
        private Seed parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Seed");
            Seed.Builder builder = new Seed.Builder();
            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                String name = iter.next();
                JsonNode tempNode = node.get(name);
                // One try per field, so, for example, a malformed seedActions array is logged and
                // the remaining keys are still read.
                try {
                    switch (name) {
                    case "seedItems":
                        builder.seedItems = tempNode.isNull() ? null : mItemListParser.parse(tempNode);
                        break;
                    case "seedActions":
                        builder.seedActions = tempNode.isNull() ? null : mActionListParser.parse(tempNode);
                        break;
                    case "seedText":
                        builder.seedText = tempNode.isNull() ? null : mStringParser.parse(tempNode);
                        break;
                    default:
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing Seed so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Only items and text are required; seedActions may stay null and later becomes
            // absent. These checks run after the loop because required keys can appear anywhere in
            // the object.
            JsonParsingUtils.checkNotNull(builder.seedItems, this, "seedItems");
            JsonParsingUtils.checkNotNull(builder.seedText, this, "seedText");
            return new Seed(builder);
        }

        /**
         * Streaming entry point; the span begun here is closed in finally even when parsing
         * throws.
         */
        @Override
        public Seed parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Seed:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Tree entry point with its own span name, kept separate from the streaming one.
         */
        @Override
        public Seed parse(JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Seed:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Expects the current token to be START_OBJECT, then steps token by token until the object
         * ends.
         */
        private Seed parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Seed.Builder builder = new Seed.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                } else if (token != JsonToken.FIELD_NAME) {
                    continue;
                } else {
                    String name = parser.getCurrentName();
                    // Moves onto the value so the VALUE_NULL test applies to it and each list
                    // parser starts at the array's opening token.
                    token = parser.nextToken();
                    try {
                        switch (name) {
                        case "seedItems":
                            builder.seedItems = token == JsonToken.VALUE_NULL ? null : mItemListParser.parse(parser);
                            break;
                        case "seedActions":
                            builder.seedActions = token == JsonToken.VALUE_NULL ? null : mActionListParser.parse(parser);
                            break;
                        case "seedText":
                            builder.seedText = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key so the loop
                            // resumes at the next field name; a scalar needs no skipping.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing Seed so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.seedItems, this, "seedItems");
            JsonParsingUtils.checkNotNull(builder.seedText, this, "seedText");
            return new Seed(builder);
        }
    }

    public final ImmutableList<Item> seedItems;
    public final Optional<ImmutableList<Action>> seedActions;
    public final String seedText;

    /**
     * Repeats the required-field checks because Builder is public and may be filled without the
     * Parser; null items or text throw NullPointerException.
     */
    protected Seed(Seed.Builder builder) {
        ImmutableList<Item> tmpseedItems = builder.seedItems;
        Preconditions.checkNotNull(tmpseedItems, "Unexpected null field: seedItems");
        this.seedItems = tmpseedItems;
        this.seedActions = Optional.fromNullable(builder.seedActions);
        String tmpseedText = builder.seedText;
        Preconditions.checkNotNull(tmpseedText, "Unexpected null field: seedText");
        this.seedText = tmpseedText;
    }

    /**
     * Compares fields in declaration order and returns false at the first mismatch; seedActions is
     * compared as an Optional, so two absent values are equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Seed)) {
            return false;
        } else {
            Seed other = (Seed) obj;
            return !Objects.equal(this.seedItems, other.seedItems) ? false :
                (!Objects.equal(this.seedActions, other.seedActions) ? false :
                    (!Objects.equal(this.seedText, other.seedText) ? false :
                        true
                    )
                );
        }
    }

    /**
     * Hashes the same three fields that equals compares, keeping the two consistent.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            this.seedItems,
            this.seedActions,
            this.seedText,
        });
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("seedItems", this.seedItems);
        helper.add("seedActions", this.seedActions);
        helper.add("seedText", this.seedText);
        return helper.toString();
    }

    /**
     * Mutable, unvalidated staging object; its fields start null until Parser or a caller sets
     * them.
     */
    public static class Builder {

        public ImmutableList<Item> seedItems;
        public ImmutableList<Action> seedActions;
        public String seedText;

        public Builder() {
            super();
        }
    }
}
