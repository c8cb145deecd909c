/*
 * Holds an item made of a background color, a fallback character, primary, secondary and tertiary
 * text, a content description, an optional image location and metric-reporting data. Instances
 * come from the Builder, whose constructor takes the four fields that validate requires, or from
 * copy; the no-arg constructor leaves every field null. equals and hashCode cover the same eight
 * fields plus the Item state, so equal items hash alike.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ReportableItem;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class IconItem extends Item implements AccessibleItem, DescriptiveItem, ReportableItem {

    /**
     * Boxed: null after the no-arg constructor, and always set from a primitive by the Builder;
     * fallbackChar is treated the same way.
     */
    private Integer backgroundColor;
    private Character fallbackChar;
    private String primaryText;
    private String secondaryText;
    private String tertiaryText;
    private String contentDescription;
    private ImageItem.Location imageLocation;
    private MetricReportingInfo metricReportingInfo;

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // IconItem.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        final IconItem iconItem = (IconItem) o;
        return Objects.equals(backgroundColor, iconItem.backgroundColor) &&
               Objects.equals(fallbackChar, iconItem.fallbackChar) &&
               Objects.equals(primaryText, iconItem.primaryText) &&
               Objects.equals(secondaryText, iconItem.secondaryText) &&
               Objects.equals(tertiaryText, iconItem.tertiaryText) &&
               Objects.equals(contentDescription, iconItem.contentDescription) &&
               Objects.equals(imageLocation, iconItem.imageLocation) &&
               Objects.equals(metricReportingInfo, iconItem.metricReportingInfo);
    }

    /**
     * Unboxes the field, so on an instance made by the no-arg constructor this throws
     * NullPointerException; getFallbackChar behaves the same way.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String getContentDescription() {
        return contentDescription;
    }

    public char getFallbackChar() {
        return fallbackChar;
    }

    public ImageItem.Location getImageLocation() {
        return imageLocation;
    }

    @Override
    public MetricReportingInfo getMetricReportingInfo() {
        return metricReportingInfo;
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
        return Objects.hash(super.hashCode(),
                backgroundColor,
                fallbackChar,
                primaryText,
                secondaryText,
                tertiaryText,
                contentDescription,
                imageLocation,
                metricReportingInfo);
    }

    public IconItem() {
    }

    /**
     * Takes the builder values as they are and performs no checks of its own.
     */
    private IconItem(final Builder builder) {
        super(builder);
        backgroundColor = builder.backgroundColor;
        fallbackChar = builder.fallbackChar;
        primaryText = builder.primaryText;
        secondaryText = builder.secondaryText;
        tertiaryText = builder.tertiaryText;
        contentDescription = builder.contentDescription;
        imageLocation = builder.imageLocation;
        metricReportingInfo = builder.metricReportingInfo;
    }

    @Override
    public IconItem copy() {
        return new IconItem(this);
    }

    /**
     * Strings and the boxed color and character are immutable, so sharing them is enough. The
     * image location and metric info go through CopyUtils.copy.
     */
    private IconItem(final IconItem that) {
        super(that);
        backgroundColor = that.backgroundColor;
        fallbackChar = that.fallbackChar;
        primaryText = that.primaryText;
        secondaryText = that.secondaryText;
        tertiaryText = that.tertiaryText;
        contentDescription = that.contentDescription;
        imageLocation = CopyUtils.copy(that.imageLocation);
        metricReportingInfo = CopyUtils.copy(that.metricReportingInfo);
    }

    /**
     * Secondary text, tertiary text and image location start null and change only through their
     * with methods; metricReportingInfo likewise stays null unless given.
     */
    public static final class Builder extends Item.Builder<IconItem, Builder> {

        private Integer backgroundColor;
        private Character fallbackChar;
        private String primaryText;
        private String secondaryText = null;
        private String tertiaryText = null;
        private String contentDescription;
        private ImageItem.Location imageLocation = null;
        private MetricReportingInfo metricReportingInfo;

        /**
         * Boxes the int and char arguments, so backgroundColor and fallbackChar are never null on
         * an item built here.
         */
        public Builder(final String primaryText, final int backgroundColor, final char fallbackChar, final String contentDescription) {
            this.primaryText = primaryText;
            this.backgroundColor = backgroundColor;
            this.fallbackChar = fallbackChar;
            this.contentDescription = contentDescription;
        }

        public Builder withImageLocation(final ImageItem.Location imageLocation) {
            this.imageLocation = imageLocation;
            return this;
        }

        public Builder withMetricReportingInfo(final MetricReportingInfo metricReportingInfo) {
            this.metricReportingInfo = metricReportingInfo;
            return this;
        }

        public Builder withSecondaryText(final String secondaryText) {
            this.secondaryText = secondaryText;
            return this;
        }

        public Builder withTertiaryText(final String tertiaryText) {
            this.tertiaryText = tertiaryText;
            return this;
        }

        @Override
        public IconItem create() {
            return new IconItem(this);
        }

        @Override
        public void validate(final IconItem subject) throws ValidationException {
            // primaryText and contentDescription must pass checkNotEmpty, and fallbackChar and
            // backgroundColor must be non-null. Secondary and tertiary text, image location and
            // metric info are not checked and may be null.
            ValidationUtils.checkNotEmpty(subject.primaryText, "primaryText");
            ValidationUtils.checkNotNull(subject.fallbackChar, "fallbackChar");
            ValidationUtils.checkNotNull(subject.backgroundColor, "backgroundColor");
            ValidationUtils.checkNotEmpty(subject.contentDescription, "contentDescription");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
