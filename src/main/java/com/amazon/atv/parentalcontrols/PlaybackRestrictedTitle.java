/*
 * Wraps one required string, identifier, that a nested Parser reads from a JSON object, either
 * from a streaming JsonParser positioned on START_OBJECT or from a JsonNode tree. Both paths
 * gather the value into a Builder, report a failed field through ServiceTypesProxy and keep going.
 * They then check that identifier was set before building. The constructor checks again with
 * Preconditions, so an instance never holds a null identifier.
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

public class PlaybackRestrictedTitle {

    /**
     * Non-null once constructed, because the constructor throws NullPointerException otherwise.
     */
    public final String identifier;

    public static class Parser extends JacksonJsonParserBase<PlaybackRestrictedTitle> {
        /**
         * The same shared string parser instance serves both the tree and the streaming paths.
         */
        private final SimpleParsers.StringParser midentifierParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Unknown keys are ignored here, since a tree value needs no consuming.
         */
        private PlaybackRestrictedTitle parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "PlaybackRestrictedTitle");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNamesItr = node.fieldNames(); fieldNamesItr.hasNext();) {
                final String name = fieldNamesItr.next();
                final JsonNode child = node.get(name);
                try {
                    switch (name) {
                        case "identifier":
                            // A JSON null becomes a Java null instead of reaching the string
                            // parser; the required-field check after the loop decides what happens
                            // next.
                            builder.identifier = child.isNull() ? null : midentifierParser.parse(child);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PlaybackRestrictedTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs only after every key has been read, so a missing key, an explicit null, and a
            // value whose parse failed and was reported can all arrive here as null.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return new PlaybackRestrictedTitle(builder);
        }

        /**
         * Traces the streaming parse; the finally block ends the trace on both return and
         * exception.
         */
        @Override
        public PlaybackRestrictedTitle parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PlaybackRestrictedTitle:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Same token loop as the tree version, starting on START_OBJECT. A repeated identifier key
         * in the stream is parsed each time and the last one wins, so a later null overwrites an
         * earlier string and then fails the required check.
         */
        private PlaybackRestrictedTitle parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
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
                        case "identifier":
                            builder.identifier = tokt == JsonToken.VALUE_NULL ? null : midentifierParser.parse(parser);
                            break;
                        default:
                            // Consumes any nested array or object under an unknown key, so the
                            // loop's next token is the following key.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing PlaybackRestrictedTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return new PlaybackRestrictedTitle(builder);
        }

        /**
         * Tree entry point, traced under a name distinct from the streaming one.
         */
        @Override
        public PlaybackRestrictedTitle parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("PlaybackRestrictedTitle:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    private PlaybackRestrictedTitle(final Builder builder) {
                // Second guard: if a null still reaches the constructor,
                // Preconditions.checkNotNull throws NullPointerException with this message, so
                // construction can't produce a null field.
                identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaybackRestrictedTitle)) {
            return false;
        }
        final PlaybackRestrictedTitle other = (PlaybackRestrictedTitle)obj;
        // Equality rests only on identifier, which is never null here.
        return Objects.equal(identifier, other.identifier);
    }

    @Override
    public int hashCode() {
                // Wraps the single field in an array to match the pattern equals uses.
                return Arrays.hashCode(new Object[] { identifier });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
                helper.add("identifier", identifier);
        return helper.toString();
    }

    /**
     * identifier starts null and stays null until a non-null JSON value is parsed into it.
     */
    public static class Builder {
                public String identifier;
    }
}
