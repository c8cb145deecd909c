/*
 * Models a title with nine optional fragments on top of what Title keeps, and reads it from JSON
 * as a JsonNode tree or as a JsonParser token stream. The Parser builds one sub-parser per
 * fragment from a single ObjectMapper and reuses them on every call. Each public parse wraps the
 * matching parseInternal in a trace on the shared ServiceTypesProxy. Both paths walk the object's
 * keys and hand each known key's value to its sub-parser, storing null for a JSON null. A
 * JsonContractException on one key is reported to the proxy and parsing goes on. The Builder then
 * becomes an immutable TitleV1 whose fragments are Optionals.
 */
package com.amazon.atv.title.v1;

import com.amazon.atv.title.Title;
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

/** Subtype (observed) abstraction of a single video (movie or episode) */
public class TitleV1 extends Title {
    /**
     * Each fragment field is absent when its key was missing, was JSON null, or failed to parse,
     * and present otherwise; the field alone doesn't tell these three cases apart.
     */
    public final Optional<ReviewsFragment> reviews;
    public final Optional<PlaybackFragment> playback;
    public final Optional<ImdbFragment> imdb;
    public final Optional<AcquisitionFragment> acquisition;
    public final Optional<ComputedFragment> computed;
    public final Optional<CatalogFragment> catalog;
    public final Optional<FamilyFragment> family;
    public final Optional<ImagesFragment> images;
    public final Optional<AccessibilityFragment> accessibility;

    /**
     * Passes the whole builder up to Title's constructor; only the nine fragment fields are copied
     * in this class.
     */
    private TitleV1(@Nonnull final Builder builder) {
        super(builder);

        // fromNullable turns a null builder slot into Optional.absent(), so no fragment field is
        // itself null.
        this.reviews = Optional.fromNullable(builder.reviews);
        this.playback = Optional.fromNullable(builder.playback);
        this.imdb = Optional.fromNullable(builder.imdb);
        this.acquisition = Optional.fromNullable(builder.acquisition);
        this.computed = Optional.fromNullable(builder.computed);
        this.catalog = Optional.fromNullable(builder.catalog);
        this.family = Optional.fromNullable(builder.family);
        this.images = Optional.fromNullable(builder.images);
        this.accessibility = Optional.fromNullable(builder.accessibility);
    }

    /** POJO Builder for TitleV1 */
    public static class Builder extends Title.Builder {
        /**
         * Null until a parser sets them; a key that fails to parse leaves whatever the slot held
         * before.
         */
        public ReviewsFragment reviews;
        public PlaybackFragment playback;
        public ImdbFragment imdb;
        public AcquisitionFragment acquisition;
        public ComputedFragment computed;
        public CatalogFragment catalog;
        public FamilyFragment family;
        public ImagesFragment images;
        public AccessibilityFragment accessibility;

        public Builder() {}
    }

    /** JSON object Parser Class for {@link TitleV1}. */
    public static class Parser extends JacksonJsonParserBase<TitleV1> {
        /**
         * Created once per Parser from the same mapper and kept for every later parse call, rather
         * than rebuilt per call.
         */
        private final ReviewsFragment.Parser mReviewsFragmentParser;
        private final AcquisitionFragment.Parser mAcquisitionFragmentParser;
        private final ComputedFragment.Parser mComputedFragmentParser;
        private final PlaybackFragment.Parser mPlaybackFragmentParser;
        private final ImagesFragment.Parser mImagesFragmentParser;
        private final ImdbFragment.Parser mImdbFragmentParser;
        private final AccessibilityFragment.Parser mAccessibilityFragmentParser;
        private final CatalogFragment.Parser mCatalogFragmentParser;
        private final FamilyFragment.Parser mFamilyFragmentParser;
        private final SimpleParsers.StringParser mTitleVersionParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mReviewsFragmentParser = new ReviewsFragment.Parser(mapper);
            mAcquisitionFragmentParser = new AcquisitionFragment.Parser(mapper);
            mComputedFragmentParser = new ComputedFragment.Parser(mapper);
            mPlaybackFragmentParser = new PlaybackFragment.Parser(mapper);
            mImagesFragmentParser = new ImagesFragment.Parser(mapper);
            mImdbFragmentParser = new ImdbFragment.Parser(mapper);
            mAccessibilityFragmentParser = new AccessibilityFragment.Parser(mapper);
            mCatalogFragmentParser = new CatalogFragment.Parser(mapper);
            mFamilyFragmentParser = new FamilyFragment.Parser(mapper);
            // version is read with the shared StringParser instance rather than a parser built
            // from the mapper.
            mTitleVersionParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The trace is closed in finally, so it ends even when parsing throws; the parser must
         * already sit on the title's START_OBJECT token.
         */
        @Override
        @Nonnull
        public TitleV1 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $trace = proxy.beginTrace("TitleV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace($trace);
            }
        }

        /**
         * The tree overload uses its own trace name, so the two parse paths are traced apart.
         */
        @Override
        @Nonnull
        public TitleV1 parse(@Nonnull final JsonNode tree)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $trace = proxy.beginTrace("TitleV1:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace($trace);
            }
        }

        @Nonnull
        private TitleV1 parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // Sits outside the per-key try, so a failure on non-object input is not caught below
            // and ends the whole parse.
            JsonParsingUtils.throwIfNotObject(node, "TitleV1");

            final Builder $result = new Builder();
            // Only keys named in the switch are read; any other key falls to default and is
            // ignored, since the tree already holds its whole value.
            final Iterator<String> $fieldNamesIt = node.fieldNames();
            while ($fieldNamesIt.hasNext()) {
                final String $fieldName = $fieldNamesIt.next();
                // node.get is called with a key just taken from fieldNames, so $valueNode is never
                // Java null; a JSON null arrives as a node whose isNull() is true.
                final JsonNode $valueNode = node.get($fieldName);
                try {
                    switch ($fieldName) {
                        // JSON null maps to a null slot and so to an absent Optional; any other
                        // value goes to the fragment parser's tree overload. Example:
                        // {"reviews":null,"imdb":{}} leaves reviews absent and hands the empty
                        // object to the imdb parser.
                        case "reviews":
                            $result.reviews =
                                    $valueNode.isNull()
                                            ? null
                                            : mReviewsFragmentParser.parse($valueNode);
                            break;

                        case "playback":
                            $result.playback =
                                    $valueNode.isNull()
                                            ? null
                                            : mPlaybackFragmentParser.parse($valueNode);
                            break;

                        case "imdb":
                            $result.imdb =
                                    $valueNode.isNull() ? null : mImdbFragmentParser.parse($valueNode);
                            break;

                        case "acquisition":
                            $result.acquisition =
                                    $valueNode.isNull()
                                            ? null
                                            : mAcquisitionFragmentParser.parse($valueNode);
                            break;

                        // version is the only key here that is stored in an inherited
                        // Title.Builder slot rather than a fragment slot.
                        case "version":
                            $result.version =
                                    $valueNode.isNull()
                                            ? null
                                            : mTitleVersionParser.parse($valueNode);
                            break;

                        case "computed":
                            $result.computed =
                                    $valueNode.isNull()
                                            ? null
                                            : mComputedFragmentParser.parse($valueNode);
                            break;

                        case "catalog":
                            $result.catalog =
                                    $valueNode.isNull() ? null : mCatalogFragmentParser.parse($valueNode);
                            break;

                        case "family":
                            $result.family =
                                    $valueNode.isNull() ? null : mFamilyFragmentParser.parse($valueNode);
                            break;

                        case "images":
                            $result.images =
                                    $valueNode.isNull() ? null : mImagesFragmentParser.parse($valueNode);
                            break;

                        case "accessibility":
                            $result.accessibility =
                                    $valueNode.isNull()
                                            ? null
                                            : mAccessibilityFragmentParser.parse($valueNode);
                            break;

                        default:
                            break;
                    }
                } catch (JsonContractException $e) {
                    // Only JsonContractException is caught; an IOException from a fragment parser
                    // still ends the parse. The failed key's slot keeps its earlier value, which
                    // is null unless it was set before, so that fragment is usually absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            $e,
                            $fieldName
                                    + " failed to parse when parsing TitleV1"
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                    continue;
                }
            }
            // Built even when some keys failed, so a partly bad payload still yields a TitleV1
            // with those fragments absent.
            return new TitleV1($result);
        }

        @Nonnull
        private TitleV1 parseInternal(@Nonnull final JsonParser $parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder $result = new Builder();
            // Precondition: the current token must be this object's START_OBJECT, since the loop
            // calls nextToken before reading any key.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, $parser.getCurrentToken(), $parser);
            // The loop runs until the token that closes this object; inside it, anything but a
            // FIELD_NAME is passed over by the check below.
            while (JsonValidator.isInsideObject($parser.nextToken())) {
                if ($parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    // can only be a FIELD_NAME. See the statement above
                    continue;
                }

                final String $fieldName = $parser.getCurrentName();
                // Steps from the key to its value's first token, so the null check sees VALUE_NULL
                // and each fragment parser starts on the value itself, such as its START_OBJECT.
                $parser.nextToken();
                JsonToken $token = $parser.getCurrentToken();
                try {
                    switch ($fieldName) {
                        // VALUE_NULL is a single token, so storing null without further reads
                        // still lets the loop's next nextToken land on the following key.
                        case "reviews":
                            $result.reviews =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mReviewsFragmentParser.parse($parser);
                            break;

                        case "playback":
                            $result.playback =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mPlaybackFragmentParser.parse($parser);
                            break;

                        case "imdb":
                            $result.imdb =
                                    $token == JsonToken.VALUE_NULL ? null : mImdbFragmentParser.parse($parser);
                            break;

                        case "acquisition":
                            $result.acquisition =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mAcquisitionFragmentParser.parse($parser);
                            break;

                        case "version":
                            $result.version =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mTitleVersionParser.parse($parser);
                            break;

                        case "computed":
                            $result.computed =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mComputedFragmentParser.parse($parser);
                            break;

                        case "catalog":
                            $result.catalog =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mCatalogFragmentParser.parse($parser);
                            break;

                        case "family":
                            $result.family =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mFamilyFragmentParser.parse($parser);
                            break;

                        case "images":
                            $result.images =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mImagesFragmentParser.parse($parser);
                            break;

                        case "accessibility":
                            $result.accessibility =
                                    $token == JsonToken.VALUE_NULL
                                            ? null
                                            : mAccessibilityFragmentParser.parse($parser);
                            break;

                        default:
                            // Moves past an unknown object or array value to its matching end
                            // token, so its inner keys are not mistaken for TitleV1 keys; a scalar
                            // value needs no skip and is left as is.
                            $parser.skipChildren();
                    }
                } catch (JsonContractException $e) {
                    // Same per-key reporting as the tree path; the loop then resumes from wherever
                    // the failing parser left the stream.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            $e,
                            $fieldName
                                    + " failed to parse when parsing TitleV1"
                                    + " so we may drop this from the response (if field was required)."
                                    + " Will try to continue parsing.");
                    continue;
                }
            }
            return new TitleV1($result);
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof also accepts subclasses of TitleV1; Title's equals is then checked first, and
        // the && chain stops at the first Optional that differs.
        if (!(other instanceof TitleV1)) {
            return false;
        }
        final TitleV1 rhs = (TitleV1) other;
        return super.equals(other)
                && Objects.equal(this.reviews, rhs.reviews)
                && Objects.equal(this.playback, rhs.playback)
                && Objects.equal(this.imdb, rhs.imdb)
                && Objects.equal(this.acquisition, rhs.acquisition)
                && Objects.equal(this.computed, rhs.computed)
                && Objects.equal(this.catalog, rhs.catalog)
                && Objects.equal(this.family, rhs.family)
                && Objects.equal(this.images, rhs.images)
                && Objects.equal(this.accessibility, rhs.accessibility);
    }

    @Override
    public int hashCode() {
        // Folds Title's hash in first, then the nine Optionals in declaration order, the same
        // fields equals compares.
        return Arrays.hashCode(
                new Object[] {
                    super.hashCode(),
                    this.reviews,
                    this.playback,
                    this.imdb,
                    this.acquisition,
                    this.computed,
                    this.catalog,
                    this.family,
                    this.images,
                    this.accessibility
                });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper $helper = MoreObjects.toStringHelper(this);
        // Lists only the nine fragments, each shown as an Optional; version and any other Title
        // fields are left out of the text.
        $helper.add("reviews", this.reviews);
        $helper.add("playback", this.playback);
        $helper.add("imdb", this.imdb);
        $helper.add("acquisition", this.acquisition);
        $helper.add("computed", this.computed);
        $helper.add("catalog", this.catalog);
        $helper.add("family", this.family);
        $helper.add("images", this.images);
        $helper.add("accessibility", this.accessibility);
        return $helper.toString();
    }
}
