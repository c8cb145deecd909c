/*
 * Holds two optional restriction settings read from a JSON object: an AllowedContent value and a
 * list of Rating values. The nested Parser reads them into a mutable Builder from either a Jackson
 * tree or a streaming JsonParser, passing nested values to an AllowedContent parser and to a list
 * parser that wraps a Rating parser, both built once per Parser. The constructor turns each null
 * Builder field into an absent Optional. A field whose parsing throws JsonContractException is
 * reported to the ServiceTypesProxy singleton and not assigned, while the remaining fields are
 * still read; each parse call runs inside a trace closed in a finally block.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class BrowseRestrictions {

    /**
     * Absent when allowedContent is missing, is JSON null, or is rejected by its parser with a
     * JsonContractException.
     */
    public final Optional<AllowedContent> allowedContent;
    /**
     * Follows the same rules as allowedContent; when present it holds the list built by the Rating
     * list parser.
     */
    public final Optional<ImmutableList<Rating>> allowedRatings;

    public BrowseRestrictions(Builder builder) {
        // fromNullable turns a null builder field into Optional.absent(), so these fields
        // themselves are never null.
        allowedContent = Optional.fromNullable(builder.allowedContent);
        allowedRatings = Optional.fromNullable(builder.allowedRatings);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BrowseRestrictions)) {
            return false;
        }
        final BrowseRestrictions other = (BrowseRestrictions) obj;
        // Absent equals absent, and present values are compared with their own equals.
        return Objects.equal(allowedContent, other.allowedContent)
            && Objects.equal(allowedRatings, other.allowedRatings);
    }

    @Override
    public int hashCode() {
        // Entry order in this array determines the hash, so it must not be reordered.
        return Arrays.hashCode(new Object[] {
            allowedContent,
            allowedRatings
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("allowedContent", allowedContent);
        toStringHelper.add("allowedRatings", allowedRatings);
        return toStringHelper.toString();
    }

    /**
     * Builder object for constructing instances of BrowseRestrictions.
     */
    public static class Builder {
        /**
         * Both fields stay null until a non-null JSON value is parsed into them.
         */
        public AllowedContent allowedContent;
        public ImmutableList<Rating> allowedRatings;
    }

    /**
     * A parser for {@link BrowseRestrictions}.
     */
    public static class Parser extends JacksonJsonParserBase<BrowseRestrictions> {
        /**
         * Created once per Parser and reused on every call.
         */
        private final AllowedContent.Parser mAllowedContentParser;
        private final ListParser<Rating> mratingsListParser;

        /**
         * Constructs a Parser with the given ObjectMapper.
         * @param mapper The ObjectMapper to create nodes from.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mAllowedContentParser = new AllowedContent.Parser(mapper);
            // A single Rating.Parser instance is shared by every element of every allowedRatings
            // array this Parser reads.
            mratingsListParser = ListParser.newParser(new Rating.Parser(mapper));
        }

        private BrowseRestrictions parseInternal(final JsonNode json)
            throws IOException, JsonContractException {
            // Input that is not a JSON object is turned away before any Builder is made.
            JsonParsingUtils.throwIfNotObject(json, "BrowseRestrictions");

            final Builder arg = new Builder();
            Iterator<String> it = json.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                final JsonNode value = json.get(fieldName);
                try {
                    switch (fieldName) {
                        // A JSON null sets the field to null, which the constructor turns into
                        // absent; any other value goes to the AllowedContent parser as a subtree.
                        case "allowedContent":
                            if (value.isNull()) {
                                arg.allowedContent = null;
                            } else {
                                arg.allowedContent = mAllowedContentParser.parse(value);
                            }
                            break;
                        case "allowedRatings":
                            if (value.isNull()) {
                                arg.allowedRatings = null;
                            } else {
                                arg.allowedRatings = mratingsListParser.parse(value);
                            }
                            break;
                        // Unknown names are ignored.
                        default: break;
                    }
                } catch (final JsonContractException ex) {
                    // Only JsonContractException is handled here: it is reported, the field is
                    // left unassigned, and the loop continues, while an IOException still reaches
                    // the caller.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse "
                        + "when parsing BrowseRestrictions so we may drop this from the response "
                        + "(if field was required). Will try to continue parsing.");
                }
            }

            return new BrowseRestrictions(arg);
        }

        @Override
        public BrowseRestrictions parse(final JsonNode json)
            throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in the finally block, so the trace closes even when parsing throws.
            final Object token = proxy.beginTrace("BrowseRestrictions:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(token);
            }
        }

        private BrowseRestrictions parseInternal(JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            JsonToken startToken = JsonToken.START_OBJECT;
            final JsonToken token = parser.getCurrentToken();
            // The parser must already sit on this object's START_OBJECT token, which JsonValidator
            // checks against.
            JsonValidator.checkEqual(startToken, token, parser);

            final Builder arg = new Builder();

            // Each pass reads one token; isInsideObject ends the loop once the object is over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps from the field name to its value so the switch sees the value token.
                parser.nextToken();
                final JsonToken value = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "allowedContent":
                            if (value == JsonToken.VALUE_NULL) {
                                arg.allowedContent = null;
                            } else {
                                // The AllowedContent parser receives the same stream, already
                                // positioned on the value's first token.
                                arg.allowedContent = mAllowedContentParser.parse(parser);
                            }
                            break;
                        case "allowedRatings":
                            if (value == JsonToken.VALUE_NULL) {
                                arg.allowedRatings = null;
                            } else {
                                // Example: {"allowedRatings": null} sets the field to null and so
                                // leaves it absent, and if the name appears twice in the stream
                                // the later value wins.
                                arg.allowedRatings = mratingsListParser.parse(parser);
                            }
                            break;
                        // skipChildren moves past a nested object or array of an unknown field so
                        // the loop stays at this object's level; on a scalar it does nothing.
                        default: parser.skipChildren(); break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse "
                        + "when parsing BrowseRestrictions so we may drop this from the response "
                        + "(if field was required). Will try to continue parsing.");
                }
            }

            return new BrowseRestrictions(arg);
        }

        @Override
        public BrowseRestrictions parse(final JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Streaming parses are traced as Parse, tree parses as ParseTree.
            final Object token = proxy.beginTrace("BrowseRestrictions:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
