/*
 * Holds an optional URL and an optional millisecond delay read from a JSON object, and parses it
 * from either a Jackson streaming parser or an already built JsonNode tree. Both parse paths fill
 * a mutable Builder field by field and then pass it to the constructor, which wraps each value in
 * a Guava Optional so that a missing or JSON-null field becomes absent. The public parse overloads
 * run the private parseInternal methods inside a trace that is begun and ended through the
 * ServiceTypesProxy singleton. A field that breaks its contract is reported to that proxy and left
 * unset, and parsing carries on.
 */
package com.amazon.atvplaybackresource;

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

import javax.annotation.Nonnull;

public class Callback {

    /* fields */
    @Nonnull
    public final Optional<String> url;
    @Nonnull
    public final Optional<Long> delayMillis;

    /**
     * Null builder fields become Optional.absent(), so url and delayMillis are never null
     * themselves, even when the JSON omitted or nulled the key.
     */
    public Callback(@Nonnull final Builder builder) {
        this.url = Optional.fromNullable(builder.url);
        this.delayMillis = Optional.fromNullable(builder.delayMillis);
    }

    /**
     * Mutable holder the parsers fill one key at a time; a field still null at the end means the
     * key was absent, JSON null, or failed to parse.
     */
    public static class Builder {
        public String url;
        public Long delayMillis;
    }


    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        // Only another Callback can match, and then both Optionals must be equal by value, so an
        // absent url equals only another absent url.
        if (!(other instanceof Callback)) {
            return false;
        }
        final Callback rhs = (Callback)other;
        return true
         && Objects.equal(this.url, rhs.url)
         && Objects.equal(this.delayMillis, rhs.delayMillis)
        ;
    }

    @Override
    public int hashCode() {
        // Hashes url then delayMillis over the same two Optionals that equals compares, which
        // keeps equal objects on equal hashes.
        return Arrays.hashCode(new Object[] {
          this.url,
          this.delayMillis,
        });
    }

    @Override
    public String toString() {
        // Prints the Optionals as they are, so an absent field appears as Optional.absent() rather
        // than being left out.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("url", this.url);
        helper.add("delayMillis", this.delayMillis);
        return helper.toString();
    }

    /**
     * Keeps the shared StringParser and LongParser instances for the two fields; the ObjectMapper
     * is handed to the base class only.
     */
    public static class Parser extends JacksonJsonParserBase<Callback> {
        @Nonnull
        private final SimpleParsers.StringParser mstringTargetParser;
        @Nonnull
        private final SimpleParsers.LongParser mlongTargetParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mstringTargetParser = SimpleParsers.StringParser.INSTANCE;
            this.mlongTargetParser = SimpleParsers.LongParser.INSTANCE;
        }

        private Callback parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on START_OBJECT; the check throws otherwise, before any
            // token is consumed.
            com.amazon.avod.util.json.JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop runs until isInsideObject rejects a token, then returns whatever the
                // builder holds so far.
                if (!JsonValidator.isInsideObject(token))
                {
                    break;
                }

                // only care about field names
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Advances onto the value so currentToken is the value's token, e.g.
                // VALUE_NUMBER_INT for "delayMillis": 500.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();

                try  {
                    switch(fieldName){
                        case "url":
                            // A JSON null stores null without calling the string parser, which the
                            // constructor later turns into an absent Optional.
                            builder.url = (currentToken == JsonToken.VALUE_NULL) ? null : mstringTargetParser.parse(parser);
                            break;
                        case "delayMillis":
                            // If a key repeats, the later value overwrites the earlier one in the
                            // builder.
                            builder.delayMillis = (currentToken == JsonToken.VALUE_NULL) ? null : mlongTargetParser.parse(parser);
                            break;
                        default:
                            // For an unknown key with an object or array value, skipChildren moves
                            // to its matching end token; for a scalar it does nothing. Either way
                            // the next nextToken lands on the following field name.
                            parser.skipChildren();
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException ex) {
                    // Logs the failure and keeps looping, so one bad value leaves only that
                    // builder field unset instead of failing the whole Callback.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName +  " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Callback(builder);
        }

        /**
         * Throws unless the node is an object, then visits each field name; unknown names fall
         * through the switch and need no skipping because the tree is already fully read.
         */
        private Callback parseInternal(@Nonnull final JsonNode tree) throws JsonContractException, IOException {
            JsonParsingUtils.throwIfNotObject(tree, "Callback");
            final Builder builder = new Builder();

            final Iterator<String> iter = tree.fieldNames();
            while(iter.hasNext()) {
                final String fieldName = iter.next();
                final JsonNode currentTree = tree.get(fieldName);

                try  {
                    switch(fieldName){
                        case "url":
                            builder.url = currentTree.isNull() ? null : mstringTargetParser.parse(currentTree);
                            break;
                        case "delayMillis":
                            builder.delayMillis = currentTree.isNull() ? null : mlongTargetParser.parse(currentTree);
                            break;
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing Callback so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Callback(builder);
        }

        /**
         * The trace is ended in finally, so it closes even when parseInternal throws.
         */
        @Override
        public Callback parse(@Nonnull final JsonParser parser) throws JsonContractException, JsonParseException, IOException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object token = proxy.beginTrace("Callback:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public Callback parse(@Nonnull final JsonNode parser) throws JsonContractException, IOException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same flow as the streaming overload, under the ParseTree trace label.
            Object token = proxy.beginTrace("Callback:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
