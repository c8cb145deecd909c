/*
 * Holds the settings for three live manifest kinds, Live, Accumulating and PatternTemplate, each a
 * PlayableLiveManifestTypeBase carrying DAI and embedded trickplay settings. DEFAULT_INSTANCE
 * builds all three kinds from one pair of default settings objects. The nested Parser maps JSON
 * onto this class through the annotated constructor. The two setters visit each kind that is
 * non-null and write the same string into the DAI settings reached through it, so one call updates
 * every present kind at once.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Types of playable content live.
 */
public class PlayableLiveManifestTypes {

    /**
     * Static configuration
     */
    public static final PlayableLiveManifestTypeBase.DaiSettings DEFAULT_DAI_SETTINGS = new PlayableLiveManifestTypeBase.DaiSettings(
            "supported",
            new PlayableLiveManifestTypeBase.DaiSettings.SupportedDaiFeatures("notSupported"));

    /**
     * Passed, together with DEFAULT_DAI_SETTINGS, to each of the three kinds built for
     * DEFAULT_INSTANCE.
     */
    public static final PlayableLiveManifestTypeBase.EmbeddedTrickplaySettings DEFAULT_EMBEDDED_TRICKPLAY_SETTINGS =
            new PlayableLiveManifestTypeBase.EmbeddedTrickplaySettings("supported");

    /**
     * Default with all three kinds present. Because this is one shared static instance, calling
     * either setter on it changes what every later reader of DEFAULT_INSTANCE sees.
     */
    public static final PlayableLiveManifestTypes DEFAULT_INSTANCE =
            new PlayableLiveManifestTypes(
                    new Live(DEFAULT_DAI_SETTINGS, DEFAULT_EMBEDDED_TRICKPLAY_SETTINGS),
                    new Accumulating(DEFAULT_DAI_SETTINGS, DEFAULT_EMBEDDED_TRICKPLAY_SETTINGS),
                    new PatternTemplate(DEFAULT_DAI_SETTINGS, DEFAULT_EMBEDDED_TRICKPLAY_SETTINGS));

    /**
     * Fields, getters and constructor parameters use the same JSON names, so a value read under
     * "Live" is written back under "Live".
     */
    @JsonProperty("Live")
    private Live mLive;

    @JsonProperty("Accumulating")
    private Accumulating mAccumulating;

    @JsonProperty("PatternTemplate")
    private PatternTemplate mPatternTemplate;

    /**
     * Jackson can use this constructor as the creator because every parameter is named. A name
     * missing from the JSON leaves that field null, and the setters and getters below allow for
     * that.
     */
    public PlayableLiveManifestTypes(@JsonProperty("Live") final Live live,
                                     @JsonProperty("Accumulating") final Accumulating accumulating,
                                     @JsonProperty("PatternTemplate") final PatternTemplate patternTemplate) {
        mLive = live;
        mAccumulating = accumulating;
        mPatternTemplate = patternTemplate;
    }

    /**
     * NON_EMPTY leaves the property out of serialized output when the value is null, so a kind
     * that was absent on input stays absent on output.
     */
    @JsonProperty("Accumulating")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Accumulating getAccumulating() { return mAccumulating; }

    @JsonProperty("Live")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Live getLive() {
        return mLive;
    }

    @JsonProperty("PatternTemplate")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public PatternTemplate getPatternTemplate() {
        return mPatternTemplate;
    }

    /**
     * Live manifest type.
     */
    public static class Live extends PlayableLiveManifestTypeBase {
        /**
         * The subclasses add nothing to the base. Each one only gives its kind a distinct type
         * that matches its JSON name.
         */
        public Live(@JsonProperty("daiSettings") final DaiSettings daiSettings,
                    @JsonProperty("embeddedTrickplaySettings") final EmbeddedTrickplaySettings embeddedTrickplaySettings) {
            super(daiSettings, embeddedTrickplaySettings);
        }

        /**
         * Copy construction
         */
        public Live(final Live copyFrom) {
            // Copies through the base class's copy constructor.
            super(copyFrom);
        }
    }

    /**
     * Accumulating manifest type.
     */
    public static class Accumulating extends PlayableLiveManifestTypeBase {
        public Accumulating(@JsonProperty("daiSettings") final DaiSettings daiSettings,
                            @JsonProperty("embeddedTrickplaySettings") final EmbeddedTrickplaySettings embeddedTrickplaySettings) {
            super(daiSettings, embeddedTrickplaySettings);
        }

        /**
         * Copy construction
         */
        public Accumulating(final Accumulating copyFrom) {
            super(copyFrom);
        }
    }

    /**
     * PatternTemplate manifest type.
     */
    public static class PatternTemplate extends PlayableLiveManifestTypeBase {
        public PatternTemplate(@JsonProperty("daiSettings") final DaiSettings daiSettings,
                    @JsonProperty("embeddedTrickplaySettings") final EmbeddedTrickplaySettings embeddedTrickplaySettings) {
            super(daiSettings, embeddedTrickplaySettings);
        }

        /**
         * Copy construction
         */
        public PatternTemplate(final PatternTemplate copyFrom) {
            super(copyFrom);
        }
    }

    /**
     * Set the embedded trickplay DAI support value on the supported DAI features of each manifest type
     */
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public void setSupportsDAITrickplay(final String supportsDAITrickplay) {
        // The null check runs first, so a null argument fails before any kind is touched.
        Preconditions.checkNotNull(supportsDAITrickplay, "supportsDAITrickplay");
        // An absent kind is skipped. getDaiSettings() is dereferenced without a check, while a
        // null SupportedDaiFeatures is simply passed over.
        if(null != mLive) {
            final PlayableLiveManifestTypeBase.DaiSettings.SupportedDaiFeatures supportedDaiFeatures =
                    mLive.getDaiSettings().getSupportedDaiFeatures();
            if(supportedDaiFeatures != null) {
                supportedDaiFeatures.setSupportsEmbeddedTrickplay(supportsDAITrickplay);
            }
        }
        if (null != mAccumulating) {
            final PlayableLiveManifestTypeBase.DaiSettings.SupportedDaiFeatures supportedDaiFeatures =
                    mAccumulating.getDaiSettings().getSupportedDaiFeatures();
            if(supportedDaiFeatures != null) {
                supportedDaiFeatures.setSupportsEmbeddedTrickplay(supportsDAITrickplay);
            }
        }
        if (null != mPatternTemplate) {
            final PlayableLiveManifestTypeBase.DaiSettings.SupportedDaiFeatures supportedDaiFeatures =
                    mPatternTemplate.getDaiSettings().getSupportedDaiFeatures();
            if(supportedDaiFeatures != null) {
                supportedDaiFeatures.setSupportsEmbeddedTrickplay(supportsDAITrickplay);
            }
        }
    }

    /**
     * Set the DAI support value on the DAI settings of each manifest type
     */
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    public void setSupportsDai(final String supportsDai) {
        // If we support DAI, do nothing...this is the default
        if (supportsDai.equals("supported")) return;
        Preconditions.checkNotNull(supportsDai, "supportsDai");
        // Only a value other than "supported" reaches this point. For example, "notSupported" is
        // written into the DaiSettings of each present kind, while "supported" returns early and
        // leaves them unchanged.
        if(null != mLive) {
            mLive.getDaiSettings().setSupportsDai(supportsDai);
        }
        if(null != mAccumulating) {
            mAccumulating.getDaiSettings().setSupportsDai(supportsDai);
        }
        if(null != mPatternTemplate) {
            mPatternTemplate.getDaiSettings().setSupportsDai(supportsDai);
        }
    }

    /**
     * JSON parser for {@link PlayableLiveManifestTypes}.
     */
    public static class Parser implements JacksonJsonParser<PlayableLiveManifestTypes> {

        /**
         * A single static mapper is shared by every Parser instance, and its subtype registrations
         * run once, in the static block below.
         */
        private static final ObjectMapper mObjectMapper = new ObjectMapper();

        // Register the manifest type subclasses with the mapper under their type names.
        static {
            // Each subclass is registered under the same name as its property in the JSON object.
            mObjectMapper.registerSubtypes(new NamedType(Live.class, "Live"));
            mObjectMapper.registerSubtypes(new NamedType(Accumulating.class, "Accumulating"));
            mObjectMapper.registerSubtypes(new NamedType(PatternTemplate.class, "PatternTemplate"));
        }

        /**
         * For tree input, convertValue builds the result through the annotated constructor.
         */
        @Override
        public PlayableLiveManifestTypes parse(final JsonNode jsonNode)
                throws IOException, JsonContractException {
            Preconditions.checkNotNull(jsonNode, "jsonNode");
            return mObjectMapper.convertValue(jsonNode, PlayableLiveManifestTypes.class);
        }

        @Override
        public PlayableLiveManifestTypes parse(final JsonParser jsonParser)
                throws IOException, JsonContractException {
            // For streaming input, readValue reads one value starting from the parser's current
            // position.
            Preconditions.checkNotNull(jsonParser, "jsonParser");
            return mObjectMapper.readValue(jsonParser, PlayableLiveManifestTypes.class);
        }

    }

}
