/*
 * Holds live lookback settings as four optional values, three enums and one offset string, and
 * reads them from JSON through its nested Parser. The Parser has a Jackson JsonNode tree path and
 * a streaming JsonParser path. Both fill a new Builder on each call and pass it to the private
 * constructor, which wraps every value in a Guava Optional. A JSON null, a missing key or a field
 * that throws JsonContractException leaves that value absent, while the other fields are still
 * read. Each public parse call runs inside a ServiceTypesProxy trace that is closed in a finally
 * block.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Metadata class for capturing Live lookback related information for LIVE
 */
public class LiveLookbackMetadata {

    /**
     * Holds one parser per field type. Each call starts its own Builder, so nothing from one parse
     * is stored on the Parser.
     */
    public static class Parser extends JacksonJsonParserBase<LiveLookbackMetadata>
    {
        /**
         * Each enum field has its own EnumParser bound to that enum's class; which strings match
         * is decided inside EnumParser.
         */
        private final com.amazon.avod.util.json.EnumParser<LiveLookbackRootMode> mLiveLookbackRootModeParser = new EnumParser<LiveLookbackRootMode>(LiveLookbackRootMode.class);
        private final com.amazon.avod.util.json.EnumParser<LiveLookbackRoot> mLiveLookbackRootParser = new EnumParser<LiveLookbackRoot>(LiveLookbackRoot.class);
        private final com.amazon.avod.util.json.EnumParser<LiveLookbackControl> mLiveLookbackControlParser = new EnumParser<LiveLookbackControl>(LiveLookbackControl.class);
        /**
         * liveLookbackOffset is read as a plain string, and this class applies no unit or format
         * to it.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mLiveLookbackOffsetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper);
        }

        /**
         * Tree path: visits each key of the object node once, sets the matching Builder field and
         * ignores keys outside the four known names. For example,
         * {"liveLookbackRoot":"LIVE_HEAD","other":1} sets only the root and leaves three fields
         * absent, provided EnumParser accepts the string.
         */
        private @Nonnull LiveLookbackMetadata parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Requires the tree to be a JSON object; the check runs before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "LiveLookbackMetadata");
            final Builder builder = new Builder();
            final Iterator<String> iter = tree.fieldNames();

            while (iter.hasNext())
            {
                final String fieldName = iter.next();
                final JsonNode fieldTree = tree.get(fieldName);
                // The try covers one field, so a JsonContractException leaves only that Builder
                // field null and the loop continues with the next key.
                try 
                {
                    switch (fieldName) {
                        case "liveLookbackControl":
                        {
                            // A JSON null becomes null without calling the sub-parser, which gives
                            // the same absent result as a missing key.
                            builder.liveLookbackControl = fieldTree.isNull() ? null : mLiveLookbackControlParser.parse(fieldTree);
                            break;
                        }
                        case "liveLookbackRootMode":
                        {
                            builder.liveLookbackRootMode = fieldTree.isNull() ? null : mLiveLookbackRootModeParser.parse(fieldTree);
                            break;
                        }
                        case "liveLookbackRoot":
                        {
                            builder.liveLookbackRoot = fieldTree.isNull() ? null : mLiveLookbackRootParser.parse(fieldTree);
                            break;
                        }
                        case "liveLookbackOffset":
                        {
                            builder.liveLookbackOffset = fieldTree.isNull() ? null : mLiveLookbackOffsetParser.parse(fieldTree);
                            break;
                        }
                        // Unknown keys need no skipping in the tree path because each value is
                        // already a separate node.
                        default:
                        {
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Only JsonContractException is caught; an IOException still ends the whole
                    // parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing LiveLookbackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new LiveLookbackMetadata(builder);
        }

        /**
         * Streaming entry point traced as LiveLookbackMetadata:Parse. endTrace runs in finally, so
         * the trace closes even when parsing throws.
         */
        @Override
        public @Nonnull LiveLookbackMetadata parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timingKey = proxy.beginTrace("LiveLookbackMetadata:Parse");
            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(timingKey);
            }
        }

        /**
         * Tree entry point with its own trace name; the same finally block pairs each beginTrace
         * with one endTrace.
         */
        @Override
        public @Nonnull LiveLookbackMetadata parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timingKey = proxy.beginTrace("LiveLookbackMetadata:ParseTree");
            try {
                return parseInternal(tree);
            }
            finally {
                proxy.endTrace(timingKey);
            }
        }

        /**
         * Streaming path: reads tokens until JsonValidator.isInsideObject rejects one. Each field
         * parser must leave the parser on the last token of its value, so the next nextToken
         * reaches the following field name or the object's end.
         */
        private @Nonnull LiveLookbackMetadata parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must have the parser on this object's START_OBJECT token,
            // so the loop's first nextToken reads inside it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Values are consumed inside the switch right after their field name, so the loop
                // only acts on FIELD_NAME tokens.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                parser.nextToken(); // move to value
                // First token of the value, for example VALUE_STRING for "liveLookbackOffset": "x"
                // or VALUE_NULL for an explicit null.
                final JsonToken currentToken = parser.getCurrentToken();

                try 
                {
                    // A repeated key overwrites the earlier value; if the later copy throws, the
                    // assignment does not happen and the earlier value is kept.
                    switch (fieldName) {
                        case "liveLookbackControl":
                        {
                            // VALUE_NULL is checked first, so JSON null never reaches an
                            // EnumParser and the field stays null.
                            builder.liveLookbackControl = currentToken == JsonToken.VALUE_NULL ? null : mLiveLookbackControlParser.parse(parser);
                            break;
                        }
                        case "liveLookbackRootMode":
                        {
                            builder.liveLookbackRootMode = currentToken == JsonToken.VALUE_NULL ? null : mLiveLookbackRootModeParser.parse(parser);
                            break;
                        }
                        case "liveLookbackRoot":
                        {
                            builder.liveLookbackRoot = currentToken == JsonToken.VALUE_NULL ? null : mLiveLookbackRootParser.parse(parser);
                            break;
                        }
                        case "liveLookbackOffset":
                        {
                            builder.liveLookbackOffset = currentToken == JsonToken.VALUE_NULL ? null : mLiveLookbackOffsetParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // skipChildren passes over an unknown object or array as a whole, so
                            // its inner field names are not read as this object's fields; for a
                            // scalar it does nothing.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing LiveLookbackMetadata so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            return new LiveLookbackMetadata(builder);
        }
    }

    /**
     * Represents the control for live lookback
     */
    public final Optional<LiveLookbackControl> liveLookbackControl;
    /**
     * Represents whether the root is rolling or fixed
     */
    public final Optional<LiveLookbackRootMode> liveLookbackRootMode;
    /**
     * Represents the lookback root (play start or live head)
     */
    public final Optional<LiveLookbackRoot> liveLookbackRoot;
    /**
     * Lookback offset
     */
    public final Optional<String> liveLookbackOffset;

    /**
     * Private, so only the Parser in this class creates instances. fromNullable turns each null
     * into Optional.absent(), so none of the four fields is null.
     */
    private LiveLookbackMetadata(@Nonnull final Builder builder)
    {
        this.liveLookbackControl  = Optional.fromNullable(builder.liveLookbackControl);
        this.liveLookbackRootMode  = Optional.fromNullable(builder.liveLookbackRootMode);
        this.liveLookbackRoot  = Optional.fromNullable(builder.liveLookbackRoot);
        this.liveLookbackOffset  = Optional.fromNullable(builder.liveLookbackOffset);
        
    }

    /**
     * Compares the four Optionals pairwise, and absent equals absent, so {"liveLookbackRoot":null}
     * and {} parse to equal objects; unknown keys are not stored and do not affect the result.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof LiveLookbackMetadata)) {
            return false;
        }

        final LiveLookbackMetadata that = (LiveLookbackMetadata)obj;

        return Objects.equal(this.liveLookbackControl, that.liveLookbackControl) &&
                       Objects.equal(this.liveLookbackRootMode, that.liveLookbackRootMode) &&
                       Objects.equal(this.liveLookbackRoot, that.liveLookbackRoot) &&
                       Objects.equal(this.liveLookbackOffset, that.liveLookbackOffset);
    } 

    /**
     * Hashes the same four Optionals that equals compares, keeping equal objects at equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return (Arrays.hashCode(new Object[] {
                this.liveLookbackControl,
                this.liveLookbackRootMode,
                this.liveLookbackRoot,
                this.liveLookbackOffset
        }));
    }

    @Override
    public String toString() {
        com.google.common.base.MoreObjects.ToStringHelper toStringHelper;
        toStringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        // add receives the Optional itself, so values print in Optional form, for example
        // Optional.absent().
        toStringHelper.add("liveLookbackControl", this.liveLookbackControl);
        toStringHelper.add("liveLookbackRootMode", this.liveLookbackRootMode);
        toStringHelper.add("liveLookbackRoot", this.liveLookbackRoot);
        toStringHelper.add("liveLookbackOffset", this.liveLookbackOffset);
        return (toStringHelper.toString());
    }

    /**
     * Mutable holder filled during parsing; unset fields stay null, and no value is checked before
     * the constructor wraps them.
     */
    public static class Builder
    {
        public LiveLookbackControl liveLookbackControl;
        public LiveLookbackRootMode liveLookbackRootMode;
        public LiveLookbackRoot liveLookbackRoot;
        public String liveLookbackOffset;
    }
}
