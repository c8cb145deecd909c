package com.amazon.avod.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses a JSON object into a {@link Map}.
 */
public class MapParser<K, V> implements JacksonJsonParser<ImmutableMap<K, V>> {

    public final JacksonJsonParser<K> mKeyParser;
    public final JacksonJsonParser<V> mValueParser;
    public final ServiceTypesProxy mServiceTypesProxy;

    /**
     * Create a new MapParser that will use the given
     * {@link JacksonJsonParser}s to generate the map keys and values.
     */
    public MapParser(final JacksonJsonParser<K> keyParser, final JacksonJsonParser<V> valueParser, final ServiceTypesProxy serviceTypesProxy) {
        super();
        Preconditions.checkNotNull(keyParser, "keyParser");
        this.mKeyParser = keyParser;
        Preconditions.checkNotNull(valueParser, "valueParser");
        this.mValueParser = valueParser;
        Preconditions.checkNotNull(serviceTypesProxy, "serviceTypesProxy");
        this.mServiceTypesProxy = serviceTypesProxy;
    }
    
    public static <T, U> MapParser<T, U> newParser(final JacksonJsonParser<T> keyParser,
                                                   final JacksonJsonParser<U> valueParser) {
        return new MapParser<>(keyParser,
                valueParser,
                ServiceTypesProxy.SingletonHolder.INSTANCE);
    }

    /**
     * A parser of JSON objects with string keys; {@code mapper} is the caller's, for parsers that
     * need one.
     */
    public static <U> MapParser<String, U> newStringMapper(final ObjectMapper mapper, final JacksonJsonParser<U> valueParser) {
        return newParser(SimpleParsers.StringParser.INSTANCE, valueParser);
    }

    /**
     * Builds a {@link MapParser} from its key and value parsers.
     */
    public static class Builder<K, V> {
        public JacksonJsonParser<K> mKeyParser;
        public JacksonJsonParser<V> mValueParser;

        public Builder<K, V> withKeyParser(final JacksonJsonParser<K> keyParser) {
            mKeyParser = keyParser;
            return this;
        }

        public Builder<K, V> withValueParser(final JacksonJsonParser<V> valueParser) {
            mValueParser = valueParser;
            return this;
        }

        public MapParser<K, V> build() {
            return newParser(mKeyParser, mValueParser);
        }
    }

    @Override
    public ImmutableMap<K, V> parse(final JsonNode node) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(node, "node");

        // A non-object node fails the whole map. A single bad entry is only dropped.
        if (!node.isObject()) {
            throw new JsonContractException("Can't parse a non-object type into a map");
        }

        final ImmutableMap.Builder<K, V> mapBuilder = new ImmutableMap.Builder<>();
        final Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            final Map.Entry<String, JsonNode> entry = it.next();
            // The field name is wrapped as a text node so the key parser uses the same JsonNode
            // API as values. For example, StringParser accepts it because it is textual.
            final TextNode key = new TextNode(entry.getKey());
            final JsonNode value = entry.getValue();
            // Entries with a JSON null value are skipped silently, without logging.
            if (!value.isNull()) {
                try {
                    // Parse the keys and values based on field name and type
                    final K parsedKey = mKeyParser.parse(key);
                    final V parsedValue = mValueParser.parse(value);
                    mapBuilder.put(parsedKey, parsedValue);
                } catch (JsonContractException e) {
                    mServiceTypesProxy.exception(e, "Encountered JsonContractException parsing map entry; will drop from the map");
                }
            }
        }
        // build() throws IllegalArgumentException if two field names parse to the same key.
        return mapBuilder.build();
    }

    @Override
    public ImmutableMap<K, V> parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        Preconditions.checkNotNull(parser, "parser");
        // We should be pointing to the opening brace
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        final ImmutableMap.Builder<K, V> mapBuilder = new ImmutableMap.Builder<>();
        // Each pass advances one token. The loop stops once JsonValidator reports the token is no
        // longer inside this object.
        while (JsonValidator.isInsideObject(parser.nextToken())) {
            final JsonToken token = parser.getCurrentToken();

            // Only field names start an entry. Value tokens are consumed inside the try block.
            if (token == JsonToken.FIELD_NAME) {
                //Skip any malformed entries, but still parse the rest
                try {
                    // Parse the keys and values based on field name and type
                    final K parsedKey = mKeyParser.parse(parser);
                    // Move to the value for the current field
                    parser.nextToken();
                    //Skip any null entries, but still parse the rest
                    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                        // The VALUE_NULL token was already reached, so the next nextToken() moves
                        // past it. Null entries are skipped without logging.
                        continue;
                    }
                    // The value parser starts on the value's first token.
                    final V parsedValue = mValueParser.parse(parser);
                    mapBuilder.put(parsedKey, parsedValue);
                } catch (JsonContractException e) {
                    //Skip any malformed entries, but still parse the rest
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                        parser.nextToken();
                        parser.skipChildren();
                    }
                    mServiceTypesProxy.exception(e, "Encountered JsonContractException parsing map entry; will drop from the map");
                }
            }
        }
        return mapBuilder.build();
    }
}
