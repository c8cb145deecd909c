/*
 * Immutable value holding a title identifier with an optional restriction list and artwork, plus a
 * Jackson-based parser that builds it from either a streaming JsonParser or a JsonNode tree. Both
 * parse paths fill a mutable Builder field by field and log and skip any field whose nested parse
 * throws JsonContractException. They then require an identifier before calling the private
 * constructor. The constructor turns null optional fields into Optional.absent(), so a JSON null
 * and a missing key end up the same. Each public parse call is wrapped in a trace that is closed
 * in finally.
 */
package com.amazon.atv.parentalcontrols;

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

/**
 * <p>Java Immutable type for InternationalRestrictedTitle.</p>
 * This class is thread safe.
 */
public class InternationalRestrictedTitle {

    /**
     * Absent when the JSON had no restrictions key, had a null value there, or had a value whose
     * parse raised a contract error that was logged.
     */
    public final Optional<ImmutableList<TitleRestriction>> restrictions;

    public final Optional<ArtworkDecoration> artwork;

    /**
     * Always non-null once constructed, because the constructor rejects a null identifier.
     */
    public final String identifier;

    /**
     * Private, so instances come only from code inside this class, here the Parser once it has
     * filled a Builder.
     */
    private InternationalRestrictedTitle(final Builder builder) {
        this.restrictions = Optional.fromNullable(builder.restrictions);
        this.artwork = Optional.fromNullable(builder.artwork);
        this.identifier = Preconditions.checkNotNull(builder.identifier,
                "Unexpected null field: identifier");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof InternationalRestrictedTitle)) {
            return false;
        } else {
            final InternationalRestrictedTitle other = (InternationalRestrictedTitle) o;
            return Objects.equal(restrictions, other.restrictions)
                    && Objects.equal(artwork, other.artwork)
                    && Objects.equal(identifier, other.identifier);
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                restrictions,
                artwork,
                identifier,
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("restrictions", restrictions)
                .add("artwork", artwork)
                .add("identifier", identifier)
                .toString();
    }

    /**
     * Plain mutable holder with public fields; nothing is checked until the constructor reads it.
     */
    public static class Builder {
        public ImmutableList<TitleRestriction> restrictions;
        public ArtworkDecoration artwork;
        public String identifier;
    }

    /**
     * Child parsers are created once in the constructor and reused for every parse call made on
     * this instance.
     */
    public static class Parser extends JacksonJsonParserBase<InternationalRestrictedTitle> {

        private final ListParser<TitleRestriction> mtitleRestrictionsListParser;
        private final ArtworkDecoration.Parser mArtworkDecorationParser;

        private final SimpleParsers.StringParser midentifierParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Restrictions are read element by element with a TitleRestriction.Parser wrapped in a
            // ListParser.
            this.mtitleRestrictionsListParser = ListParser.newParser(new TitleRestriction.Parser(objectMapper));
            this.mArtworkDecorationParser = new ArtworkDecoration.Parser(objectMapper);

            this.midentifierParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree variant: walks the field names of an already-read JSON object, so unknown keys need
         * no skipping and fall through the empty default case.
         */
        private InternationalRestrictedTitle parseInternal(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "InternationalRestrictedTitle");
            final Builder builder = new Builder();

            for (final Iterator<String> it = jsonNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "restrictions":
                            // An explicit null is stored as null and later becomes
                            // Optional.absent(), the same result as a missing key.
                            builder.restrictions = (fieldNode.isNull()) ? null : mtitleRestrictionsListParser.parse(fieldNode);
                            break;
                        case "artwork":
                            builder.artwork = (fieldNode.isNull()) ? null : mArtworkDecorationParser.parse(fieldNode);
                            break;
                        case "identifier":
                            builder.identifier = (fieldNode.isNull()) ? null : midentifierParser.parse(fieldNode);
                            break;
                        default:
                    }
                } catch (final JsonContractException e) {
                    // Only contract errors are caught, so one bad field is logged and the loop
                    // moves to the next key; an IOException still propagates out of the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternationalRestrictedTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Identifier is the only field checked here, since restrictions and artwork are held
            // as Optional.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");

            return new InternationalRestrictedTitle(builder);
        }

        @Override
        public InternationalRestrictedTitle parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace ends in finally, so it is closed even when parsing throws; the "Parse" and
            // "ParseTree" labels tell the streaming and tree paths apart.
            final Object trace = proxy.beginTrace("InternationalRestrictedTitle:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public InternationalRestrictedTitle parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("InternationalRestrictedTitle:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Streaming variant: the caller must leave the parser on the object's START_OBJECT token,
         * and each nested parser receives it positioned on its field's value.
         */
        private InternationalRestrictedTitle parseInternal(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            final JsonToken firstToken = jsonParser.getCurrentToken();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, firstToken, jsonParser);

            // Tokens are read until JsonValidator.isInsideObject reports the end of the object;
            // any token other than a field name is passed over.
            for (JsonToken token = jsonParser.nextToken(); JsonValidator.isInsideObject(token); token = jsonParser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jsonParser.getCurrentName();
                // Steps from the field name onto its value, so fieldToken is the value's first
                // token and the nested parsers start there.
                jsonParser.nextToken();
                final JsonToken fieldToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "restrictions":
                            builder.restrictions = (fieldToken == JsonToken.VALUE_NULL) ? null : mtitleRestrictionsListParser.parse(jsonParser);
                            break;
                        case "artwork":
                            builder.artwork = (fieldToken == JsonToken.VALUE_NULL) ? null : mArtworkDecorationParser.parse(jsonParser);
                            break;
                        case "identifier":
                            builder.identifier = (fieldToken == JsonToken.VALUE_NULL) ? null : midentifierParser.parse(jsonParser);
                            break;
                        default:
                            // Skips a whole unknown value, including nested objects and arrays, so
                            // their inner keys are not mistaken for fields of this object; for
                            // example {"identifier":"t1","extra":{"identifier":"x"}} yields
                            // identifier "t1".
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing InternationalRestrictedTitle so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // A null identifier stops the parse here or at the constructor's own check, so no
            // title is built without one.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");

            return new InternationalRestrictedTitle(builder);
        }
    }
}
