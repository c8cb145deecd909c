/*
 * Abstract base value for collections of items, holding sixteen fields copied from a mutable
 * Builder that concrete subclasses extend. Fourteen of those fields are wrapped in Optional; the
 * int version and the CollectionType type are stored directly. Only type is null-checked, so a
 * Builder without a type cannot produce an instance. equals, hashCode and toString all cover the
 * same sixteen fields. Parsing is not done here: the nested Parser hands the choice of concrete
 * parser to ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION through PolymorphicJsonParser.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

/**
 * Collection is a group of items and their related control messages
 */
public abstract class Collection {

    /**
     * CollectionActions
     *
     * Actions which apply to this collection.
     *
     *
     * Optional.
     */
    public final Optional<ImmutableList<Action>> collectionActionList;

    /**
     * Analytics
     *
     * Analytics data
     *
     *
     * Optional.
     */
    public final Optional<Analytics> analytics;

    /**
     * ActionMap
     *
     * A map of arrays of actions applying to items of a specific type, indexed by type.
     *
     *
     * Optional.
     */
    public final Optional<ImmutableMap<String, ImmutableList<Action>>> itemTypeToActionMap;

    /**
     * ActionConsequence
     *
     * Configuration for rendering actions when this collection is displayed
     *
     *
     * Optional.
     */
    public final Optional<ImmutableList<ActionConsequence>> actionConsequences;

    /**
     * DebugAttributes
     *
     * Attributes injected into a response for the purpose of debugging.
     *
     *
     * Optional.
     */
    public final Optional<String> debugAttributes;

    /**
     * AssociatedSLink
     *
     *
     * Optional.
     */
    public final Optional<NavigationalAction> zoomInLink;

    /**
     * PresentationAmd
     *
     * Widget Presentation.
     *
     *
     * Optional.
     */
    public final Optional<PresentationData> presentationData;

    /**
     * DiagnosticContainer
     *
     * Simple diagnostic of issues with a container.
     *
     *
     * Optional.
     */
    public final Optional<DiagnosticContainer> diagnosticContainer;

    /**
     * CollectionId
     *
     * Identifier of the Collection.
     *
     *
     * Optional.
     */
    public final Optional<String> collectionId;

    /**
     * TimeToLive
     *
     *
     * Optional.
     */
    public final Optional<TimeToLive> timeToLive;

    /**
     * AssociatedILink
     *
     *
     * Optional.
     */
    public final Optional<NavigationalAction> zoomOutLink;

    /**
     * CollectionText
     *
     * General text associated with the collection.
     *
     *
     * Optional.
     */
    public final Optional<String> text;

    /**
     * Version
     *
     *
     *
     * Required.
     */
    public final int version;

    /**
     * Items
     *
     * Optional.
     */
    public final Optional<Items> items;

    /**
     * CollectionType
     *
     *
     *
     * Required.
     */
    public final CollectionType type;

    /**
     * Subtext
     *
     *
     *
     * Optional.
     */
    public final Optional<String> subtext;

    /**
     * Constructor used by subclasses. Should not be called directly.
     */
    public Collection(final Builder builder) {

        // Each nullable builder reference becomes Optional.absent() when unset, so getters never
        // return null.
        this.collectionActionList = Optional.fromNullable(builder.collectionActionList);

        this.analytics = Optional.fromNullable(builder.analytics);

        this.itemTypeToActionMap = Optional.fromNullable(builder.itemTypeToActionMap);

        this.actionConsequences = Optional.fromNullable(builder.actionConsequences);

        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);

        this.zoomInLink = Optional.fromNullable(builder.zoomInLink);

        this.presentationData = Optional.fromNullable(builder.presentationData);

        this.diagnosticContainer = Optional.fromNullable(builder.diagnosticContainer);

        this.collectionId = Optional.fromNullable(builder.collectionId);

        this.timeToLive = Optional.fromNullable(builder.timeToLive);

        this.zoomOutLink = Optional.fromNullable(builder.zoomOutLink);

        this.text = Optional.fromNullable(builder.text);

        // Copied as is; because the builder field is a primitive int, a version that was never set
        // arrives as 0 rather than being reported missing.
        this.version = builder.version;

        this.items = Optional.fromNullable(builder.items);

        // The only required reference field; a null type throws NullPointerException with this
        // message before the object exists.
        this.type = Preconditions.checkNotNull(builder.type,
                "Unexpected null field: type");

        this.subtext = Optional.fromNullable(builder.subtext);

    }

    /**
     * The instanceof check accepts any Collection subclass, so this method on its own compares the
     * sixteen fields and not the runtime classes of the two objects.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Collection)) {
            return false;
        }
        final Collection other = (Collection) o;
        // Every field is compared with Objects.equal, which treats two absent Optionals as equal;
        // the int version is boxed for the comparison.
        return Objects.equal(this.collectionActionList, other.collectionActionList)
                && Objects.equal(this.analytics, other.analytics)
                && Objects.equal(this.itemTypeToActionMap, other.itemTypeToActionMap)
                && Objects.equal(this.actionConsequences, other.actionConsequences)
                && Objects.equal(this.debugAttributes, other.debugAttributes)
                && Objects.equal(this.zoomInLink, other.zoomInLink)
                && Objects.equal(this.presentationData, other.presentationData)
                && Objects.equal(this.diagnosticContainer, other.diagnosticContainer)
                && Objects.equal(this.collectionId, other.collectionId)
                && Objects.equal(this.timeToLive, other.timeToLive)
                && Objects.equal(this.zoomOutLink, other.zoomOutLink)
                && Objects.equal(this.text, other.text)
                && Objects.equal(this.version, other.version)
                && Objects.equal(this.items, other.items)
                && Objects.equal(this.type, other.type)
                && Objects.equal(this.subtext, other.subtext);
    }

    /**
     * Hashes the same sixteen fields that equals compares, with version boxed to an Integer, so
     * objects that are equal hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(
                new Object[]{
                        this.collectionActionList,
                        this.analytics,
                        this.itemTypeToActionMap,
                        this.actionConsequences,
                        this.debugAttributes,
                        this.zoomInLink,
                        this.presentationData,
                        this.diagnosticContainer,
                        this.collectionId,
                        this.timeToLive,
                        this.zoomOutLink,
                        this.text,
                        this.version,
                        this.items,
                        this.type,
                        this.subtext
                }
        );
    }

    /**
     * MoreObjects.toStringHelper(this) takes the runtime class's simple name, so a subclass prints
     * its own name followed by these sixteen fields.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("collectionActionList", this.collectionActionList)
                .add("analytics", this.analytics)
                .add("itemTypeToActionMap", this.itemTypeToActionMap)
                .add("actionConsequences", this.actionConsequences)
                .add("debugAttributes", this.debugAttributes)
                .add("zoomInLink", this.zoomInLink)
                .add("presentationData", this.presentationData)
                .add("diagnosticContainer", this.diagnosticContainer)
                .add("collectionId", this.collectionId)
                .add("timeToLive", this.timeToLive)
                .add("zoomOutLink", this.zoomOutLink)
                .add("text", this.text)
                .add("version", this.version)
                .add("items", this.items)
                .add("type", this.type)
                .add("subtext", this.subtext)
                .toString();
    }

    /**
     * Builder for {@link Collection}.
     */
    public abstract static class Builder {
        /**
         * Builder fields are public and mutable; null marks an unset value, and the constructor
         * wraps such values in Optional.
         */
        public ImmutableList<Action> collectionActionList;
        public Analytics analytics;
        public ImmutableMap<String, ImmutableList<Action>> itemTypeToActionMap;
        public ImmutableList<ActionConsequence> actionConsequences;
        public String debugAttributes;
        public NavigationalAction zoomInLink;
        public PresentationData presentationData;
        public DiagnosticContainer diagnosticContainer;
        public String collectionId;
        public TimeToLive timeToLive;
        public NavigationalAction zoomOutLink;
        public String text;
        /**
         * A primitive with a default of 0, so an unset version cannot be told apart from an
         * explicit 0.
         */
        public int version;
        public Items items;
        /**
         * Must be non-null before the Collection constructor runs, or construction fails.
         */
        public CollectionType type;
        public String subtext;

    }

    /**
     * Polymorphic parser for this type. Determines mapping from type to parser via
     * {@link ParserConstants#COLLECTION_TYPE_PARSER_MAP_FUNCTION}.
     */
    public static class Parser extends PolymorphicJsonParser<Collection> {
        /**
         * Keeps no per-field logic; the mapping function passed to the superclass picks the
         * concrete parser used for each collection JSON object.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.COLLECTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
