package com.amazon.avod.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Definition for retrieving the JacksonJsonParser to target for reading a JSON structure.
 */
public interface ParserMapFunction<T> {
    /**
     * Will map a JsonNode to a particular parser that can understand it.
     *
     * @param  objectMapper ObjectMapper (already configured with specific deserialization modules)
     * @param  jsonNode contains the node to be mapped to parser
     * @return JacksonJsonParser to use for parsing jsonNode
     * @throws JsonContractException unable to map node to parser
     */
    JacksonJsonParser<? extends T> apply(ObjectMapper objectMapper, JsonNode jsonNode)
        throws JsonContractException;


    /**
     * Builds ParserMapFunctions to map JSON structures to parsers.
     */
    class Builder<T> {

        /**
         * For each parser class, this maps each field name to the value it must have. All pairs
         * for a class form one match.
         */
        public final Map<Class<JacksonJsonParser<? extends T>>, Map<String, String>> mParserClassMap = new HashMap<>();

        /**
         * This is the union of field names from every match. Every one of them is inspected for
         * each node on apply.
         */
        public final Set<String> mFieldNameSet = new HashSet<>();


        /**
         * Add a parser of a specific type to match if any JSON structure has a particular field with a particular value.
         * The field name and field value map to a single parser.
         *
         * @param parserClass target class to deserialize to, must extend JacksonJsonParserBase
         * @param fieldName unique field in structure to target to identify the parser class
         * @param fieldValue field value for field that will match to -parser
         */
        public Builder<T> addMatch(final Class<? extends JacksonJsonParserBase<? extends T>> parserClass,
                                      final String fieldName,
                                      final String fieldValue) {
            mFieldNameSet.add(fieldName);

            if (!mParserClassMap.containsKey(parserClass)) {
                mParserClassMap.put((Class) parserClass, new HashMap<String, String>());
            }

            // Adding the same field name again for the same class overwrites the earlier value.
            mParserClassMap.get(parserClass).put(fieldName, fieldValue);
            return this;
        }

        /**
         * Add a parser of a specific type to match if any JSON structure has particular fields with particular values.
         *
         * @param parserClass target class to deserialize to, must extend JacksonJsonParserBase
         * @param fieldName unique field in structure to target to identify the parser class
         * @param fieldValue field value for field that will match to -parser
         * @param additionalFields pairs of fieldName and fieldValue, all pairs
         *                         must be matched for a json node to map to a parser
         */
        public Builder<T> addMatch(final Class<? extends JacksonJsonParserBase<? extends T>> parserClass,
                                      final String fieldName,
                                      final String fieldValue,
                                      final String... additionalFields) {

            // The extra arguments are name/value pairs, e.g. ("speed", "fast"). An odd count is
            // rejected before any match is added.
            Preconditions.checkArgument(additionalFields.length % 2 == 0, "additionalFields must be of even length; " );

            addMatch(parserClass, fieldName, fieldValue);

            for (int i = 0 ; i < additionalFields.length ; i += 2) {
                addMatch(parserClass, additionalFields[i], additionalFields[i + 1]);
            }

            return this;
        }


        public ParserMapFunction<T> build() {

            // build and apply iterate this same set instance, so both produce pairs in the same
            // order. Keys are compared as exact strings.
            final MatchKeyFactory matchKeyFactory = new MatchKeyFactory(ImmutableSet.copyOf(mFieldNameSet));

            final ImmutableMap.Builder<String, Class<JacksonJsonParser<? extends T>>> parserMapBuilder = new ImmutableMap.Builder<>();
            for (final Map.Entry<Class<JacksonJsonParser<? extends T>>, Map<String, String>> entry : mParserClassMap.entrySet()) {

                Map<String, String> fieldNameValueMap = entry.getValue();

                // Each thread reuses one builder, so it must be cleared before each key.
                matchKeyFactory.mBuilder.get().setLength(0);

                for (final String fieldName : matchKeyFactory.mFieldNameSet) {

                    String fieldValue = fieldNameValueMap.get(fieldName);
                    if (fieldValue == null) {
                        continue;
                    }

                    matchKeyFactory.appendField(fieldName, fieldValue);
                }

                // With the set ordered [type, speed], the Cub match gives "type=cub&speed=fast".
                // Two classes with identical pairs give the same key, and build() then throws
                // IllegalArgumentException.
                parserMapBuilder.put(matchKeyFactory.mBuilder.get().toString().intern(), entry.getKey());
            }

            return new ParserMapFunctionImpl<T, JacksonJsonParser<? extends T>>(parserMapBuilder.build(), matchKeyFactory);
        }

        /**
         * Builds a matching key off of json fields that match to certain key value pairs
         */
        public static class MatchKeyFactory {

            /**
             * There is one builder per thread, so concurrent apply calls on one instance don't
             * interleave their key text.
             */
            public final ThreadLocal<StringBuilder> mBuilder =  new ThreadLocal<StringBuilder>() {
                @Override
                public StringBuilder initialValue() {
                    return new StringBuilder();
                }
            };

            public final ImmutableSet<String> mFieldNameSet;

            public MatchKeyFactory(final ImmutableSet<String> fieldNameSet) {
                this.mFieldNameSet = fieldNameSet;
            }

            public final void appendField(final String fieldName, final String fieldValue) {

                final StringBuilder stringBuilder = mBuilder.get();

                // A separator goes only between pairs. For example, type=dog followed by
                // speed=fast gives "type=dog&speed=fast".
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(fieldName).append("=").append(fieldValue);
            }
        }

        public static class ParserMapFunctionImpl<T, P extends JacksonJsonParser<? extends T>> implements ParserMapFunction<T> {

            public final ImmutableMap<String, Class<P>> mParserClassMap;

            /**
             * Parsers are created on first apply, because the ObjectMapper is only available
             * there.
             */
            public final AtomicReference<ImmutableMap<String, Supplier<P>>> mParserMap = new AtomicReference<>();

            public final MatchKeyFactory mMatchKeyFactory;


            public ParserMapFunctionImpl(final ImmutableMap<String, Class<P>> parserClassMap,
                                         final MatchKeyFactory matchKeyFactory) {

                this.mParserClassMap = parserClassMap;
                this.mMatchKeyFactory = matchKeyFactory;
            }

            @Override
            public JacksonJsonParser<? extends T> apply(final ObjectMapper objectMapper,
                                                        final JsonNode jsonNode)

                throws JsonContractException {

                // lazy instantiation of parsers
                if (mParserMap.get() == null) {
                    final ImmutableMap.Builder<String, Supplier<P>> parserMapBuilder = new ImmutableMap.Builder<>();
                    for (final Map.Entry<String, Class<P>> entry : mParserClassMap.entrySet()) {
                        parserMapBuilder.put(entry.getKey(), JacksonJsonParserBase.supplierFor(objectMapper, entry.getValue()));
                    }
                    // Concurrent first calls may each build a map, but only the first one stored
                    // is kept. That call's ObjectMapper is used for all later calls, even if a
                    // different mapper is passed.
                    mParserMap.compareAndSet(null, parserMapBuilder.build());
                }

                mMatchKeyFactory.mBuilder.get().setLength(0);

                for (String fieldName : mMatchKeyFactory.mFieldNameSet) {
                    // Absent fields are skipped, but every present known field is included. So
                    // {"type":"dog","speed":"fast"} yields "type=dog&speed=fast", which does not
                    // match a class registered with only type=dog.
                    if (!jsonNode.has(fieldName)) {
                        continue;
                    }
                    final JsonNode fieldNode = jsonNode.get(fieldName);
                    // Nested objects and arrays can't be part of a key. JSON null is a value node
                    // and contributes its text.
                    if (!fieldNode.isValueNode()) {
                        throw new JsonContractException(String.format("field name %s doesn't match to value (is referring to nested object/array)", fieldName));
                    }

                    mMatchKeyFactory.appendField(fieldName, fieldNode.asText());
                }

                String key = mMatchKeyFactory.mBuilder.get().toString().intern();

                Supplier<P> parserSupplier = mParserMap.get().get(key);

                if (parserSupplier == null) {
                    // This also fires when no known field is present, because the key is then
                    // empty.
                    throw new JsonContractException(String.format("could not find parser match for %s", key));
                }

                return parserSupplier.get();
            }
        }
    }
}
