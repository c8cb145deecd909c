/*
 * Defines an immutable blueprint value made of a required string id and an optional
 * string-to-string property map, plus a parser that builds it from JSON. The JSON can arrive as a
 * tree node or as a streaming token parser. Both routes collect fields into a mutable Builder,
 * check that id was found after all keys are read, and then construct the value. Per-field
 * contract failures are reported through the shared ServiceTypesProxy singleton and parsing
 * continues with the next key. Each public parse call is wrapped in a trace begin and end on that
 * proxy.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Blueprint {
    /**
     * Absent when properties was missing, null or failed to parse; otherwise an immutable string
     * map.
     */
    public final Optional<ImmutableMap<String, String>> properties;
    /**
     * The ID.
     * <p>
     * This field is required (i.e. not {@code null}).
     */
    public final String id;

    private Blueprint(@Nonnull Builder builder) {
        properties = Optional.fromNullable(builder.properties);
        // Guava's checkNotNull throws NullPointerException with this message if the builder's id
        // is still null.
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof Blueprint)) {
            return false;
        }
        Blueprint another = (Blueprint)object;
        // Optionals and strings compare by content, so equal JSON input yields equal objects.
        return Objects.equal(properties, another.properties)
               && Objects.equal(id, another.id);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{properties, id});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
               .add("properties", properties)
               .add("id", id)
               .toString();
    }

    /**
     * Mutable holder the Parser writes into; id must be non-null by the time it reaches the
     * constructor.
     */
    public static class Builder {

        public ImmutableMap<String, String> properties;

        public String id;

    }

    public static class Parser extends JacksonJsonParserBase<Blueprint> {
        private final MapParser<String, String> mStringMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            // The string parser is assigned first because the map parser is built from it, serving
            // both keys and values.
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringMapParser = MapParser.<String, String>newParser(mStringParser, mStringParser);
        }

        private Blueprint parseInternal(@Nonnull JsonNode json) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(json, "Blueprint");
            final Blueprint.Builder builtObj = new Blueprint.Builder();

            // Keys other than properties and id match no case and are ignored.
            for (final Iterator<String> iter = json.fieldNames(); iter.hasNext();) {
                final String name = iter.next();
                final JsonNode fieldValue = json.get(name);

                try {
                    switch (name) {
                        case "properties": {
                            final ImmutableMap<String, String> val;
                            if (fieldValue.isNull()) {
                                val = null;
                            } else {
                                val = mStringMapParser.parse(fieldValue);
                            }
                            builtObj.properties = val;
                            break;
                        }
                        case "id": {
                            final String val;
                            // A JSON null id sets the field to null, which the id check after the
                            // loop then sees.
                            if (fieldValue.isNull()) {
                                val = null;
                            } else {
                                val = mStringParser.parse(fieldValue);
                            }
                            builtObj.id = val;
                            break;
                        }
                    }
                } catch (final JsonContractException e) {
                    // A failed field is logged and left at whatever value it held before, so
                    // parsing goes on. A failed id then typically leaves id null for the check
                    // below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name +
                            " failed to parse when parsing Blueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // id is checked only after every key is read, because it may appear anywhere in the
            // object or be cleared by a later null.
            JsonParsingUtils.checkNotNull(builtObj.id, this, "id");
            return new Blueprint(builtObj);
        }

        @Override
        public Blueprint parse(@Nonnull final JsonParser json) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("Blueprint:Parse");
            try {
                // The trace token from beginTrace is always passed to endTrace through the finally
                // block.
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        @Override
        public Blueprint parse(@Nonnull final JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = proxy.beginTrace("Blueprint:ParseTree");
            try {
                // Same tracing as the streaming overload but under a separate label, so tree and
                // stream parses can be told apart.
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        private Blueprint parseInternal(@Nonnull JsonParser json) throws IOException, JsonParseException, JsonContractException {
            final Blueprint.Builder builtObj = new Blueprint.Builder();

            // Requires the parser to be positioned on START_OBJECT before the first nextToken
            // below.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, json.getCurrentToken(), json);
            for (JsonToken token = json.nextToken(); JsonValidator.isInsideObject(token); token = json.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = json.getCurrentName();
                // Steps from the field name onto its value token, which is read next and handed to
                // the sub-parsers.
                json.nextToken();
                final JsonToken value = json.getCurrentToken();

                try {
                    switch (name) {
                        case "properties": {
                            final ImmutableMap<String, String> val;
                            // The null check is made on the token so the map parser only receives
                            // non-null values.
                            if (value == JsonToken.VALUE_NULL) {
                                val = null;
                            } else {
                                val = mStringMapParser.parse(json);
                            }
                            builtObj.properties = val;
                            break;
                        }
                        case "id": {
                            final String val;
                            if (value == JsonToken.VALUE_NULL) {
                                val = null;
                            } else {
                                val = mStringParser.parse(json);
                            }
                            // A repeated id key overwrites the earlier one; e.g.
                            // {"id":"a","id":"b"} leaves "b".
                            builtObj.id = val;
                            break;
                        }
                        default:
                            // skipChildren consumes the whole nested structure of an unknown key,
                            // so the loop resumes at the next field name instead of inside it.
                            json.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name +
                            " failed to parse when parsing Blueprint so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same post-loop check as the tree path, since a streamed id may arrive after
            // properties or be nulled later.
            JsonParsingUtils.checkNotNull(builtObj.id, this, "id");
            return new Blueprint(builtObj);
        }
    }

}
