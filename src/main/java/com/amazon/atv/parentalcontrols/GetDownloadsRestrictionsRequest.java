/*
 * Models a downloads-restrictions request that carries a locale and two string lists, and builds
 * it from JSON. The nested Parser reads either a JsonNode tree or a streaming JsonParser and
 * stores each recognised field in a mutable Builder, including geoToken inherited from
 * GeoCustomerRequest's Builder. After the loop it checks all four fields for null, and the
 * package-private constructor again rejects a null locale, profileACIs or identifiers. A value
 * that raises JsonContractException is logged through ServiceTypesProxy and left null when those
 * checks run.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetDownloadsRestrictionsRequest extends GeoCustomerRequest {
    /**
     * Non-null after construction, because the constructor checks it.
     */
    public final String locale;

    /**
     * Held as an ImmutableList, so the list cannot be changed through this object after
     * construction. It is non-null, like locale.
     */
    public final ImmutableList<String> profileACIs;

    /**
     * Like profileACIs, this is an ImmutableList checked for null in the constructor.
     */
    public final ImmutableList<String> identifiers;

    /**
     * super(builder) sets the inherited fields, such as geoToken, first. Each of the three local
     * fields is then null-checked with Preconditions, which throws NullPointerException with a
     * message such as "Unexpected null field: locale".
     */
    GetDownloadsRestrictionsRequest(Builder builder) {
        super(builder);
        String localeLocal = builder.locale;
        Preconditions.checkNotNull(localeLocal, "Unexpected null field: locale");
        this.locale = localeLocal;
        ImmutableList<String> profileACIsLocal = builder.profileACIs;
        Preconditions.checkNotNull(profileACIsLocal, "Unexpected null field: profileACIs");
        this.profileACIs = profileACIsLocal;
        ImmutableList<String> identifiersLocal = builder.identifiers;
        Preconditions.checkNotNull(identifiersLocal, "Unexpected null field: identifiers");
        this.identifiers = identifiersLocal;
    }

    /**
     * Compares the superclass state, then locale and both lists. List equality is element by
     * element in order, so ["a","b"] and ["b","a"] are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof GetDownloadsRestrictionsRequest)) {
            return false;
        }

        final GetDownloadsRestrictionsRequest rhs = (GetDownloadsRestrictionsRequest)other;
        return super.equals(other)
            && Objects.equal(locale, rhs.locale)
            && Objects.equal(profileACIs, rhs.profileACIs)
            && Objects.equal(identifiers, rhs.identifiers);
    }

    /**
     * Uses the same fields as equals. List hash codes depend on element order, which matches the
     * order-sensitive comparison in equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            locale,
            profileACIs,
            identifiers
        });
    }

    /**
     * Prints only locale and the two lists. geoToken and other inherited values are not included.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringBuilder = MoreObjects.toStringHelper(this);
        stringBuilder.add("locale", locale);
        stringBuilder.add("profileACIs", profileACIs);
        stringBuilder.add("identifiers", identifiers);
        return stringBuilder.toString();
    }

    /**
     * Parser for the GetDownloadsRestrictionsRequest object
     */
    public static class Parser extends JacksonJsonParserBase<GetDownloadsRestrictionsRequest> {
        private final SimpleParsers.StringParser mgeoTokenParser;
        private final ListParser<String> mprofileACIListParser;
        private final ListParser<String> mboundedIdentifierListParser;
        private final SimpleParsers.StringParser mlocaleParser;

        /**
         * geoToken and locale share StringParser.INSTANCE. The two list parsers are separate
         * instances, and both use that string parser for their elements.
         */
        public Parser(final ObjectMapper om) {
            super(om);
            mgeoTokenParser = SimpleParsers.StringParser.INSTANCE;
            mprofileACIListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mboundedIdentifierListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mlocaleParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Streaming entry point. The trace is ended in finally even when parseInternal throws.
         */
        @Override
        public GetDownloadsRestrictionsRequest parse(final JsonParser parser) throws IOException, JsonParseException,
                                                                                     JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("GetDownloadsRestrictionsRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * Tree entry point, traced under a separate name from the streaming one.
         */
        @Override
        public GetDownloadsRestrictionsRequest parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceObject = serviceTypesProxy.beginTrace("GetDownloadsRestrictionsRequest:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        /**
         * Unknown keys fall through the switch and are ignored. Each recognised field, geoToken
         * included, may be set to null during the loop, and only the checks after the loop decide
         * whether that is allowed.
         */
        private GetDownloadsRestrictionsRequest parseInternal(final JsonNode root) throws IOException,
                                                                                           JsonContractException {
            JsonParsingUtils.throwIfNotObject(root, "GetDownloadsRestrictionsRequest");
            final Builder requestBuilder = new Builder();

            for (final Iterator<String> i = root.fieldNames(); i.hasNext();) {
                final String fieldName = i.next();
                final JsonNode fieldnode = root.get(fieldName);

                // Each field is parsed inside its own try. A JsonContractException from the string
                // or list parser is logged, and that field keeps its earlier value, which is null
                // unless the same key appeared before.
                try {
                    switch (fieldName) {
                        case "geoToken":
                            if (fieldnode.isNull()) {
                                requestBuilder.geoToken = null;
                            } else {
                                requestBuilder.geoToken = mgeoTokenParser.parse(fieldnode);
                            }
                            break;
                        case "profileACIs":
                            if (fieldnode.isNull()) {
                                requestBuilder.profileACIs = null;
                            } else {
                                requestBuilder.profileACIs = mprofileACIListParser.parse(fieldnode);
                            }
                            break;
                        case "identifiers":
                            if (fieldnode.isNull()) {
                                requestBuilder.identifiers = null;
                            } else {
                                requestBuilder.identifiers = mboundedIdentifierListParser.parse(fieldnode);
                            }
                            break;
                        case "locale":
                            if (fieldnode.isNull()) {
                                requestBuilder.locale = null;
                            } else {
                                requestBuilder.locale = mlocaleParser.parse(fieldnode);
                            }
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.
                                                          exception(e, fieldName + " failed to parse when parsing "
                                                                           + "GetDownloadsRestrictionsRequest so we "
                                                                           + "may drop this from the response (if field"
                                                                           + " was required). "
                                                                           + "Will try to continue parsing.");
                }
            }

            // All four fields, geoToken included, are checked once the loop has finished, so key
            // order in the JSON does not matter. The constructor repeats the check for the three
            // local fields.
            JsonParsingUtils.checkNotNull(requestBuilder.locale, this, "locale");
            JsonParsingUtils.checkNotNull(requestBuilder.profileACIs, this, "profileACIs");
            JsonParsingUtils.checkNotNull(requestBuilder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(requestBuilder.identifiers, this, "identifiers");
            return new GetDownloadsRestrictionsRequest(requestBuilder);
        }

        /**
         * Streaming version of the tree path. The parser must already be on START_OBJECT; the
         * method then reads each name, steps to its value, and dispatches on the name.
         */
        private GetDownloadsRestrictionsRequest parseInternal(final JsonParser parser) throws IOException,
                                                                                              JsonParseException,
                                                                                              JsonContractException {
            final Builder requestBuilder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // After this step a list field's parser starts on its array token, and a
                // VALUE_NULL is handled without calling that parser at all.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "geoToken":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.geoToken = null;
                            } else {
                                requestBuilder.geoToken = mgeoTokenParser.parse(parser);
                            }
                            break;
                        case "profileACIs":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.profileACIs = null;
                            } else {
                                requestBuilder.profileACIs = mprofileACIListParser.parse(parser);
                            }
                            break;
                        case "identifiers":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.identifiers = null;
                            } else {
                                requestBuilder.identifiers = mboundedIdentifierListParser.parse(parser);
                            }
                            break;
                        case "locale":
                            if (valueToken == JsonToken.VALUE_NULL) {
                                requestBuilder.locale = null;
                            } else {
                                requestBuilder.locale = mlocaleParser.parse(parser);
                            }
                            break;
                        // Needed so that an unrecognised array or object value, for example
                        // "extra": [1, [2]], is passed over as a whole instead of its inner tokens
                        // being read as fields.
                        default:
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    // Logs the field name and continues, as the tree path does.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.
                                                          exception(e, fieldName + " failed to parse when parsing "
                                                                           + "GetDownloadsRestrictionsRequest so we "
                                                                           + "may drop this from the response (if field"
                                                                           + " was required). "
                                                                           + "Will try to continue parsing.");
                }
            }

            // Checks the same four fields in the same order as the tree path.
            JsonParsingUtils.checkNotNull(requestBuilder.locale, this, "locale");
            JsonParsingUtils.checkNotNull(requestBuilder.profileACIs, this, "profileACIs");
            JsonParsingUtils.checkNotNull(requestBuilder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(requestBuilder.identifiers, this, "identifiers");
            return new GetDownloadsRestrictionsRequest(requestBuilder);
        }
    }

    /**
     * Public fields that Parser writes to directly. The lists are typed as ImmutableList, so a
     * caller holding another List has to convert it first, for example with ImmutableList.copyOf.
     */
    public static class Builder extends GeoCustomerRequest.Builder {
        public String locale;
        public ImmutableList<String> profileACIs;
        public ImmutableList<String> identifiers;

        public Builder() {
        }
    }
}
