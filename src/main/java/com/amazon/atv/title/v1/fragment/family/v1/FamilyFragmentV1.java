/*
 * Reads one JSON object into an immutable family fragment: an optional parent title, an optional
 * list of ancestor titles, and the version and validUntil strings held by the base builder. A
 * Parser accepts either a streaming Jackson parser or a parsed tree. Each entry point runs inside
 * a begin/end trace pair and delegates to a parseInternal, which fills a Builder key by key and
 * then calls the private constructor. Nested titles are read by Title.Parser instances that the
 * Parser creates once in its constructor. Field failures are logged and skipped rather than
 * aborting, and the version check runs once after every key has been seen.
 */
package com.amazon.atv.title.v1.fragment.family.v1;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.FamilyFragment;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A <code>FamilyFragmentV1</code> contains information about Title relationships such as a Titles parent and ancestor relationships.
 *
 */
public class FamilyFragmentV1 extends FamilyFragment {

    /**
     * Absent when tvParent is missing, JSON null, or failed to parse.
     */
    public final Optional<Title> tvParent;
    /**
     * Same absence rule as tvParent. When present, the list holds titles in the order the JSON
     * array gives them.
     */
    public final Optional<ImmutableList<Title>> tvAncestors;

    /**
     * Constructor.
     *
     * @param builder the builder to create an instance of the object.
     */
    private FamilyFragmentV1(final Builder builder) {
        super(builder);
        this.tvParent = Optional.fromNullable(builder.tvParent);
        // Optional.fromNullable maps a null builder field to absent, so both Optional fields are
        // never null themselves.
        this.tvAncestors = Optional.fromNullable(builder.tvAncestors);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof FamilyFragmentV1)) {
            return false;
        }
        final FamilyFragmentV1 other = (FamilyFragmentV1) object;
        // Combines the base class equality with both Optional fields, and hashCode mixes the same
        // two fields into super.hashCode(), keeping the two methods in step.
        return super.equals(object)
            && Objects.equal(tvParent, other.tvParent)
            && Objects.equal(tvAncestors, other.tvAncestors);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{super.hashCode(),
            tvParent,
            tvAncestors});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // Only the two fields of this class are printed; inherited values are left out of the
        // string.
        toStringHelper.add("tvParent", tvParent);
        toStringHelper.add("tvAncestors", tvAncestors);
        return toStringHelper.toString();
    }

    /**
     * Parser for {@link FamilyFragmentV1}.
     */
    public static class Parser extends JacksonJsonParserBase<FamilyFragmentV1> {

        /**
         * Wraps its own Title.Parser and applies it to each element of the tvAncestors array.
         */
        private final ListParser<Title> mTitleListParser;

        /**
         * A second, separate Title.Parser built from the same ObjectMapper, used only for the
         * single tvParent value.
         */
        private final Title.Parser mTitleParser;

        private final SimpleParsers.StringParser mFragmentVersionParser = SimpleParsers.StringParser.INSTANCE;
        /**
         * Both version and validUntil are kept as raw strings, with no date handling here.
         */
        private final SimpleParsers.StringParser mValidUntilTimestampParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * Constructor for {@link FamilyFragmentV1.Parser}.
         *
         * @param objectMapper The {@link ObjectMapper} to use for parsing.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTitleListParser = ListParser.newParser(new Title.Parser(objectMapper));
            // Both title parsers are created here once, so every parse call on this instance
            // reuses them.
            mTitleParser = new Title.Parser(objectMapper);
        }

        @Override
        public FamilyFragmentV1 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // beginTrace and endTrace are always paired through the finally block, even when
            // parsing throws.
            final Object traceToken = serviceTypes.beginTrace("FamilyFragmentV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(traceToken);
            }
        }

        @Override
        public FamilyFragmentV1 parse(final JsonNode parseTree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = serviceTypes.beginTrace("FamilyFragmentV1:ParseTree");
            try {
                return parseInternal(parseTree);
            } finally {
                serviceTypes.endTrace(traceToken);
            }
        }

        private FamilyFragmentV1 parseInternal(final JsonNode parseTree) throws IOException, JsonContractException {
            // Requires an object node. Each distinct key is visited once, and keys other than the
            // four handled are ignored.
            JsonParsingUtils.throwIfNotObject(parseTree, "FamilyFragmentV1");
            final FamilyFragmentV1.Builder builder = new FamilyFragmentV1.Builder();

            for (final Iterator<String> fieldNames = parseTree.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValue = parseTree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "version":
                            builder.version = fieldValue.isNull() ? null : 
                                mFragmentVersionParser.parse(fieldValue);
                            break;
                        case "validUntil":
                            builder.validUntil = fieldValue.isNull() ? null : 
                                mValidUntilTimestampParser.parse(fieldValue);
                            break;
                        case "tvParent":
                            // JSON null stores null and so yields an absent tvParent. An object
                            // value is handed whole to the title parser.
                            builder.tvParent = fieldValue.isNull() ? null :
                                mTitleParser.parse(fieldValue);
                            break;
                        case "tvAncestors":
                            // An empty JSON array gives a present but empty list, unlike null,
                            // which gives absent.
                            builder.tvAncestors = fieldValue.isNull() ? null :
                                mTitleListParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A contract failure on one key, such as a bad ancestor title, is logged and
                    // the remaining keys are still read. The failed field keeps its earlier
                    // builder value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
                        "FamilyFragmentV1 so we may drop this from the response (if field was required). Will try " +
                        "to continue parsing.");
                }
            }
            // Evaluated once all keys are consumed, so a version that was absent, JSON null, or
            // logged as failed reaches this point as null.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new FamilyFragmentV1(builder);
        }

        private FamilyFragmentV1 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FamilyFragmentV1.Builder builder = new FamilyFragmentV1.Builder();

            // The parser must already be on the START_OBJECT of this fragment when parse is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // first element is actually the root itself, so nextToken() here has to be called on the first field name.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens that do not start a field are passed over so that only FIELD_NAME tokens
                // lead to a switch case.
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // After this step the cursor is on the value. A nested title object or ancestor
                // array is then read from its opening token by the matching sub-parser.
                parser.nextToken(); //need to proceed one token further to advance stream cursor
                final JsonToken fieldValueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "version":
                            builder.version = fieldValueToken == JsonToken.VALUE_NULL ? null :
                                mFragmentVersionParser.parse(parser);
                            break;
                        case "validUntil":
                            builder.validUntil = fieldValueToken == JsonToken.VALUE_NULL ? null :
                                mValidUntilTimestampParser.parse(parser);
                            break;
                        case "tvParent":
                            // A repeated tvParent key in the stream replaces the earlier value.
                            builder.tvParent = fieldValueToken == JsonToken.VALUE_NULL ? null :
                                mTitleParser.parse(parser);
                            break;
                        case "tvAncestors":
                            // The list parser reads from the array's opening token, and each
                            // element goes through the wrapped title parser.
                            builder.tvAncestors = fieldValueToken == JsonToken.VALUE_NULL ? null :
                                mTitleListParser.parse(parser);
                            break;
                        // For {"version":"1","other":{"tvParent":{}}}, skipChildren passes over
                        // the whole nested object, so its inner tvParent is not read as this
                        // fragment's parent.
                        default:
                            // detect and skip unmapped field and its children if it is object or array
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing " +
                        "FamilyFragmentV1 so we may drop this from the response (if field was required). Will try " +
                        "to continue parsing.");
                }
            }
            // The tree path makes the same version check, so both inputs apply the same rule.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new FamilyFragmentV1(builder);
        }
    }

    /**
     * Builder class for {@link FamilyFragmentV1}.
     */
    public static class Builder extends FamilyFragment.Builder {

        public Title tvParent;
        /**
         * Public and mutable so the parser can assign them directly. Null in either field becomes
         * absent on the built fragment.
         */
        public ImmutableList<Title> tvAncestors;
    }
}
