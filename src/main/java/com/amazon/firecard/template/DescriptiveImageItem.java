/*
 * Models an image item that carries up to three strings of text (primary, secondary, tertiary)
 * and, optionally, the Description those strings were taken from. Callers build it through
 * Builder. Its constructors take either a plain primary text or a Description; with a Description,
 * the builder keeps the first line of each Description text in the matching string field. The item
 * constructor passes the builder's Description through CopyUtils.copy and takes the three strings
 * as they are. validate then requires a non-empty primary text, equals and hashCode cover the
 * inherited state plus the three strings, and copy runs the copy constructor.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * <p>
 * DescriptiveImageItem template class represents an Image item with descriptive texts
 * </p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class DescriptiveImageItem extends ImageItem implements DescriptiveItem {

    /**
     * A base builder class used to create an instance of a {@link DescriptiveImageItem}
     * @param <T>
     * @param <B>
     */
    public abstract static class BaseBuilder<T extends DescriptiveImageItem, B extends BaseBuilder> extends ImageItem.BaseBuilder<T, B> {
        /**
         * autofill from description
         */
        private Description description;
        /**
         * When a Description is set, each of these fields holds the first line of the matching
         * Description text, or null when that text is absent; otherwise each holds whatever was
         * passed in or set.
         */
        private String primaryText;
        private String secondaryText;
        private String tertiaryText;

        /**
         * @param image
         * @param backgroundImage
         * @param image2
         * @param primaryText
         * @param contentDescription
         */
        @Deprecated
        public BaseBuilder(Location image, Location backgroundImage, Location image2 ,String primaryText, String contentDescription) {
            // No Description is stored on this path, so a later withDescription still takes effect
            // and overwrites all three strings, this primaryText included.
            super(image, backgroundImage, image2, contentDescription);
            this.primaryText = primaryText;
        }

        /**
         * Setter method for the description for this item.
         * This overrides the optional properties set via {@link #withSecondaryText(String)} and {@link #withTertiaryText(String)}
         *
         * @param description {@link Description} to be set
         * @return {@link BaseBuilder}
         */
        public B withDescription(Description description) {
            // Only the first non-null Description is accepted. Once one is stored, either here or
            // by the Description constructor, later calls return without change, and passing null
            // is a no-op.
            if (this.description == null && description != null) {
                this.description = description;
                // All three fields are overwritten, even with null. Text set earlier through the
                // deprecated setters is lost: a Description holding only primary text leaves
                // secondaryText and tertiaryText null.
                this.primaryText = description.getPrimaryText() != null ? description.getPrimaryText().lines().get(0) : null;
                this.secondaryText = description.getSecondaryText() != null ? description.getSecondaryText().lines().get(0) : null;
                this.tertiaryText = description.getTertiaryText() != null ? description.getTertiaryText().lines().get(0) : null;
            }
            // getBuilder returns the concrete builder type B, so chained calls keep the subclass
            // type.
            return getBuilder();
        }

        /**
         * Setter method for the secondary text for this item.
         *
         * @deprecated Use withDescription() instead
         *
         * @param secondaryText secondary text to be set
         * @return {@link BaseBuilder}
         */
        @Deprecated
        public B withSecondaryText(String secondaryText) {
            // Ignored once a Description is stored. If called before withDescription, its value is
            // overwritten there, so the Description's text wins whatever the call order.
            if (this.description == null) {
                this.secondaryText = secondaryText;
            }
            return getBuilder();
        }

        /**
         * Setter method for the tertiary text for this item.
         *
         * @deprecated Use withDescription() instead
         *
         * @param tertiaryText tertiary text to be set
         * @return {@link BaseBuilder}
         */
        @Deprecated
        public B withTertiaryText(String tertiaryText) {
            // Same rule as withSecondaryText: this has no effect once a Description has been
            // stored.
            if (this.description == null) {
                this.tertiaryText = tertiaryText;
            }
            return getBuilder();
        }

        /**
         * Constructor for {@link BaseBuilder} class
         *
         * @param image        image to be set for the {@link DescriptiveImageItem}
         * @param description  description to be set for the {@link DescriptiveImageItem}
         * @param contentDescription  content descriptionto be set for the {@link DescriptiveImageItem}
         */
        public BaseBuilder(Location image, Location backgroundImage, Location image2, Description description, String contentDescription) {
            // only the first location is passed on
            super(image, null, null, contentDescription);
            // description is dereferenced right below, so this constructor needs a non-null
            // Description.
            this.description = description;
            // Only the first entry of each text's lines() is kept here; the full Description stays
            // reachable through getDescription on the built item.
            this.primaryText = description.getPrimaryText() != null ? description.getPrimaryText().lines().get(0) : null;
            this.secondaryText = description.getSecondaryText() != null ? description.getSecondaryText().lines().get(0) : null;
            this.tertiaryText = description.getTertiaryText() != null ? description.getTertiaryText().lines().get(0) : null;
        }

        @Override
        public void validate(T item) throws ValidationException {
            // Parent checks run first; if they throw, the primary text is never examined.
            super.validate(item);
            // With the Description constructor, the primary text comes from the Description, so a
            // Description without primary text reaches this check as null.
            ValidationUtils.checkNotEmpty(item.getPrimaryText(), "primary text");
        }
    }

    /**
     * <p>
     * Builder for creating DescriptiveImageItem objects
     * </p>
     */
    public static final class Builder extends BaseBuilder<DescriptiveImageItem, Builder> {

        /**
         * @param image
         * @param primaryText
         * @param contentDescription
         */
        public Builder(String image, String primaryText, String contentDescription) {
            // The path string becomes a Location through Location.from(...).build(); the
            // background image and second image stay null.
            super(Location.from(image).build(), null, null, primaryText, contentDescription);
        }

        /**
         *
         * @param image
         * @param backgroundImage
         * @param primaryText
         * @param contentDescription
         */
        public Builder(String image, String backgroundImage, String primaryText, String contentDescription) {
            super(Location.from(image).build(), null, Location.from(backgroundImage).build(), primaryText, contentDescription);
        }

        /**
         *
         * @param image
         * @param backgroundImage
         * @param image2
         * @param primaryText
         * @param contentDescription
         */
        public Builder(String image, String backgroundImage, String image2, String primaryText, String contentDescription) {
            // Each string becomes its own Location and is passed in the same order as in the
            // Location-based five-argument constructor.
            super(Location.from(image).build(), Location.from(backgroundImage).build(), Location.from(image2).build(), primaryText, contentDescription);
        }

        /**
         * Constructor for {@link Builder} class
         *
         * @param image       image to be set for the {@link DescriptiveImageItem}
         * @param description description to be set for the {@link DescriptiveImageItem}
         * @param contentDescription  content description to be set for the {@link DescriptiveImageItem}
         */
        public Builder(String image, Description description, String contentDescription) {
            // Routes through the Description constructor, which forwards only the first image to
            // the parent.
            super(Location.from(image).build(), null, null, description, contentDescription);
        }

        /**
         * Constructor to create {@link Builder}
         *
         * @param image        {@link Location} object
         * @param primaryText  primary text to be set for the {@link DescriptiveImageItem}
         * @param contentDescription  content description to be set for the {@link DescriptiveImageItem}
         */
        public Builder(Location image, String primaryText, String contentDescription) {
            super(image, null, null, primaryText, contentDescription);
        }

        /**
         * Build and return a {@link DescriptiveImageItem} object.
         *
         * @return created {@link DescriptiveImageItem} object
         */
        @Override
        public DescriptiveImageItem create() {
            // Hands this builder to the private constructor, which copies the Description through
            // CopyUtils and takes the derived strings.
            return new DescriptiveImageItem(this);
        }

        @Override
        public Builder getBuilder() {
            // Returns itself as B, so the inherited with-methods chain on Builder.
            return this;
        }

        /**
         *
         * @param image
         * @param backgroundImage
         * @param primaryText
         * @param contentDescription
         */
        public Builder(Location image, Location backgroundImage, String primaryText, String contentDescription) {
            super(image, null, backgroundImage, primaryText, contentDescription);
        }

        /**
         *
         * @param image
         * @param backgroundImage
         * @param image2
         * @param primaryText
         * @param contentDescription
         */
        public Builder(Location image, Location backgroundImage, Location image2, String primaryText, String contentDescription) {
            super(image, backgroundImage, image2, primaryText, contentDescription);
        }
    }

    /**
     * Description
     */
    private Description description;

    /**
     * Primary text for this image
     */
    private String primaryText;

    /**
     * Secondary text for this image
     */
    private String secondaryText;

    /**
     * Tertiary text for this image
     */
    private String tertiaryText;

    /**
     * Method to compare this item with another object
     *
     * @param obj reference object with which to compare
     * @return true if objects equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // An instance of a subclass can pass the instanceof test; super.equals compares the
        // inherited image state.
        if (!(obj instanceof DescriptiveImageItem) || !super.equals(obj)) {
            return false;
        }

        DescriptiveImageItem other = (DescriptiveImageItem) obj;
        // Each pair of strings matches when both are null or both are equal.
        return (primaryText != null ? primaryText.equals(other.primaryText) : other.primaryText == null)
                && (secondaryText != null ? secondaryText.equals(other.secondaryText) : other.secondaryText == null)
                && (tertiaryText != null ? tertiaryText.equals(other.tertiaryText) : other.tertiaryText == null);
    }

    public Description getDescription() {
        return description;
    }

    @Override
    public String getPrimaryText() {
        return primaryText;
    }

    @Override
    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public String getTertiaryText() {
        return tertiaryText;
    }

    @Override
    public int hashCode() {
        // Folds each string into the parent hash with multiplier 31, using 0 for null, over the
        // same fields equals compares, so equal items hash alike. Example: parent hash 1 with all
        // strings null gives 31, then 961, then 29791.
        int hash = super.hashCode();
        hash = (31 * hash) + ((primaryText == null) ? 0 : primaryText.hashCode());
        hash = (31 * hash) + ((secondaryText == null) ? 0 : secondaryText.hashCode());
        hash = (31 * hash) + ((tertiaryText == null) ? 0 : tertiaryText.hashCode());
        return hash;
    }

    /**
     * The fields stay null until Jackson fills them.
     */
    @SuppressWarnings("unused")
    private DescriptiveImageItem() {
        // default constructor for Jackson
    }

    /**
     * Main constructor for {@link DescriptiveImageItem}
     *
     * @param builder {@link BaseBuilder} object
     */
    private DescriptiveImageItem(BaseBuilder<? extends DescriptiveImageItem, ? extends BaseBuilder> builder) {
        super(builder);
        // The Description goes through CopyUtils.copy; the strings are immutable and are assigned
        // directly.
        description = CopyUtils.copy(builder.description);
        primaryText = builder.primaryText;
        secondaryText = builder.secondaryText;
        tertiaryText = builder.tertiaryText;
    }

    /**
     * Creates a deep copy of this item.
     *
     * @return the copy
     */
    @Override
    public DescriptiveImageItem copy() {
        // Delegates to the copy constructor, which handles the fields the same way as the builder
        // constructor.
        return new DescriptiveImageItem(this);
    }

    /**
     * Copy constructor for {@link DescriptiveImageItem}
     *
     * @param item {@link DescriptiveImageItem} object
     */
    private DescriptiveImageItem(DescriptiveImageItem item) {
        super(item);
        // Same rule as the builder constructor: the Description through CopyUtils.copy, the
        // strings shared.
        description = CopyUtils.copy(item.description);
        primaryText = item.primaryText;
        secondaryText = item.secondaryText;
        tertiaryText = item.tertiaryText;
    }
}
