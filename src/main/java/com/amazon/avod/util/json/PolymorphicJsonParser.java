package com.amazon.avod.util.json;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Delegates parsing to another parser based on the JSON schema/fields of an object.  Derived classes
 * are configured with a {@link ParserMapFunction} indicating the matching strategy. When parsing,
 * this strategy is used and the returned parser is used for parsing the rest of the node.
 *
 * <blockquote><pre>{@code
 *   public static class AnimalParser extends PolymorphicJsonParser<Animal> {
 *
 *       public AnimalParser(final ObjectMapper objectMapper) {
 *
 *           super(objectMapper, new ParserMapFunction.Builder<Animal>()
 *               .addMatch(Dog.DogParser.class, "type", "dog")
 *               .addMatch(Bird.BirdParser.class, "type", "bird")
 *               .addMatch(Frog.FrogParser.class, "type", "frog")
 *               .addMatch(Cat.CatParser.class, "type", "cat")
 *               .addMatch(Cub.CubParser.class, "type", "cub", "speed", "fast")
 *               .build());
 *       }
 *   }
 *
 *   final ObjectMapper parser = new ObjectMapper();
 *   // add some modules here
 *
 *   // create a parsing instance
 *   JacksonJsonParser<Animal> animalParser = new AnimalParser(parser);
 *
 *   // Create JsonNode to parse and parse!
 *   ObjectNode jsonNode = (ObjectNode) parser.readTree("{ \"type\" : \"dog\" }");
 *   Animal animal = animalParser.parse(jsonNode);
 * }</pre></blockquote>
 */
public class PolymorphicJsonParser<T> extends JacksonJsonParserBase<T> {

    /**
     * Interface with a strategy for mapping from a JsonNode to a parser
     * that will handle parsing.
     */
    private final ParserMapFunction<T> mParserMapFunction;

    /**
     * Traces the streaming parse path.
     */
    private final ServiceTypesProxy mServiceTypesProxy;

    /**
     * Create a new PolymorphicJsonParser using the given delegate to select the actual parser.
     *
     * @param objectMapper ObjectMapper for performing actual reading
     * @param function function to use to select the parsers to use for a given node
     */
    public PolymorphicJsonParser(final ObjectMapper objectMapper,
                                 final ParserMapFunction<T> function) {
        // Uses the shared ServiceTypesProxy instance for tracing.
        this(objectMapper,
             function,
             ServiceTypesProxy.SingletonHolder.INSTANCE);
    }

    /**
     * Create a new PolymorphicJsonParser using the given delegate to select the actual parser.
     *
     * @param objectMapper ObjectMapper for performing actual reading
     * @param function function to use to select the parsers to use for a given node
     * @param serviceTypesProxy ServiceTypesProxy for tracing
     */
    public PolymorphicJsonParser(final ObjectMapper objectMapper,
                                 final ParserMapFunction<T> function,
                                 final ServiceTypesProxy serviceTypesProxy) {
        super(objectMapper);

        Preconditions.checkNotNull(function, "parserMapFunction");
        mParserMapFunction = function;

        Preconditions.checkNotNull(serviceTypesProxy, "serviceTypesProxy");
        mServiceTypesProxy = serviceTypesProxy;
    }

    @Override
    public final T parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        // The trace covers both reading the tree and the delegated parse. It is ended in finally,
        // even when parsing throws.
        final Object trace = mServiceTypesProxy.beginTrace("%s:Parse", getClass().getCanonicalName());
        try {
            // We should be pointing to the opening brace
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // readTree consumes the whole object through its closing brace, so the stream is left
            // after it.
            final JsonNode jsonNode = mObjectMapper.readTree(parser);
            return parse((ObjectNode)jsonNode);
        } finally {
            mServiceTypesProxy.endTrace(trace);
        }
    }

    @Override
    public final T parse(final JsonNode jsonNode)
        throws IOException, JsonParseException, JsonContractException {

        // The selected parser receives the full node, including the fields used for matching. This
        // tree path is not traced.
        return mParserMapFunction.apply(mObjectMapper, jsonNode).parse(jsonNode);
    }
}
