/*
 * Holds up to three text items as a description, and only the primary one is required. A builder
 * takes the primary text, plus optional secondary and tertiary text, through its constructors or
 * through with-methods. It creates the description and validates that primary text is present.
 * Jackson serializes the object with its concrete class name, and equals, hashCode and copy all
 * cover all three texts.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.BaseBuilder;
import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
/**
 * A simple implementation of {@link Description}.
 */
public class SimpleDescription implements Description {

    private TextItem primaryText;
    private TextItem secondaryText;
    private TextItem tertiaryText;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof SimpleDescription) {
            SimpleDescription simpleDescription = (SimpleDescription) o;
            // Compares all three texts with null-tolerant equality, and accepts any
            // SimpleDescription instance, including subclasses.
            return Objects.equals(primaryText, simpleDescription.primaryText) &&
                    Objects.equals(secondaryText, simpleDescription.secondaryText) &&
                    Objects.equals(tertiaryText, simpleDescription.tertiaryText);
        }
        return false;
    }

    @Override
    public TextItem getPrimaryText() {
        return primaryText;
    }

    @Override
    public TextItem getSecondaryText() {
        return secondaryText;
    }

    @Override
    public TextItem getTertiaryText() {
        return tertiaryText;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares.
        return Objects.hash(primaryText, secondaryText, tertiaryText);
    }

    @Override
    public SimpleDescription copy() {
        return new SimpleDescription(this);
    }

    private SimpleDescription(SimpleDescription description) {
        // Each text goes through CopyUtils, so the copy holds its own text items rather than the
        // source's.
        this.primaryText = CopyUtils.copy(description.primaryText);
        this.secondaryText = CopyUtils.copy(description.secondaryText);
        this.tertiaryText = CopyUtils.copy(description.tertiaryText);
    }

    private SimpleDescription(Builder builder) {
        // Unlike the copy constructor, this keeps the builder's text items by reference.
        this.primaryText = builder.primaryText;
        this.secondaryText = builder.secondaryText;
        this.tertiaryText = builder.tertiaryText;
    }

    private SimpleDescription() {
    }

    /**
     * This builder expects a non <code>null</code> primary {@link TextItem} passed in the
     * constructor.
     */
    public static final class Builder
            extends BaseBuilder<SimpleDescription, Builder> {
        private TextItem primaryText;
        private TextItem secondaryText;
        private TextItem tertiaryText;

        /**
         * @param primaryText A primary text item describing the object.
         */
        public Builder(TextItem primaryText) {
            // Delegates to the three-argument constructor with null secondary and tertiary text,
            // which the with-methods can fill in later.
            this(primaryText, null, null);
        }

        public Builder withPrimaryText(TextItem primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public Builder withSecondaryText(TextItem secondaryText) {
            this.secondaryText = secondaryText;
            return this;
        }

        public Builder withTertiaryText(TextItem tertiaryText) {
            this.tertiaryText = tertiaryText;
            return this;
        }

        /**
         * Any of the three may be null here; only the primary text is checked, and that check
         * happens in validate.
         */
        public Builder(TextItem primaryText, TextItem secondaryText, TextItem tertiaryText) {
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.tertiaryText = tertiaryText;
        }

        @Override
        public SimpleDescription create() {
            return new SimpleDescription(this);
        }

        /**
         * Checks that a primary {@link TextItem} is available.
         */
        @Override
        public void validate(SimpleDescription description) throws ValidationException {
            // Secondary and tertiary text are optional, so only a null primary text fails
            // validation.
            ValidationUtils.checkNotNull(description.primaryText, "primaryText");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
