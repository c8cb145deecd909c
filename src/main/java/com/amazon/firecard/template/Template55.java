/*
 * Holds one large image with three separate text items, a background color and an optional cancel
 * action. The Builder takes the image, the three texts and the color in its constructor, and
 * withCancelAction is the only setter. create hands the builder's references to the private
 * constructor, and validate checks the result. equals and hashCode both cover the six fields and
 * defer to the superclass, and copy makes a deep copy through CopyUtils. Unlike list-based
 * templates, it has a single fixed image, so removeItem never removes anything.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;

/**
 * A big image part with its text attribute be separated into three parts.
 */
public class Template55 extends Template {
    /**
     * The image item.
     */
    private ImageItem item;

    /**
     * The primary text item.
     */
    private TextItem primaryText;

    /**
     * The secondary text item.
     */
    private TextItem secondaryText;

    /**
     * The tertiary text item.
     */
    private TextItem tertiaryText;

    /**
     * The cancel action.
     */
    private Action cancelAction;

    /**
     * The background color.
     */
    private Integer backgroundColor;
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also rejects null, so a null argument returns false before the cast.
        if (!(o instanceof Template55) || !super.equals(o)) {
            return false;
        }
        Template55 that = (Template55) o;
        if (item != null) {
            if (!item.equals(that.item)) {
                return false;
            }
        } else if (that.item != null) {
            return false;
        }
        // Each chained branch treats two nulls as equal and a null against a non-null as unequal,
        // the same rule used for item above.
        if (primaryText != null
                ? !primaryText.equals(that.primaryText)
                : that.primaryText != null) {
            return false;
        } else if (secondaryText != null
                ? !secondaryText.equals(that.secondaryText)
                : that.secondaryText != null) {
            return false;
        } else if (tertiaryText != null
                ? !tertiaryText.equals(that.tertiaryText)
                : that.tertiaryText != null) {
            return false;
        } else if (backgroundColor != null
                ? !backgroundColor.equals(that.backgroundColor)
                : that.backgroundColor != null) {
            return false;
        }
        return cancelAction != null
                ? cancelAction.equals(that.cancelAction)
                : that.cancelAction == null;
    }

    /**
     * @return background color
     */
    public int getBackgroundColor() {
        // Unboxes the Integer, so a template whose color is null throws NullPointerException here
        // instead of returning a value.
        return backgroundColor;
    }

    /**
     * @return the cancel action
     */
    public Action getCancelAction() {
        return cancelAction;
    }

    @Override
    public List<ImageItem> getImages() {
        // The list always has exactly one element, which is null when item is null, while
        // getItemCount then reports 0. The singleton list cannot be modified.
        return Collections.singletonList(item) ;
    }

    @Override
    public int getItemCount() {
        return item != null ? 1 : 0;
    }

    /**
     * @return primary text item
     */
    public TextItem getPrimaryText() {
        return primaryText;
    }

    /**
     * @return secondary text item
     */
    public TextItem getSecondaryText() {
        return secondaryText;
    }

    /**
     * @return tertiary text item
     */
    public TextItem getTertiaryText() {
        return tertiaryText;
    }

    /**
     * Combines the same six fields that equals compares, so equal templates give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (item != null ? item.hashCode() : 0);
        result = 31 * result + (primaryText != null ? primaryText.hashCode() : 0);
        result = 31 * result + (secondaryText != null ? secondaryText.hashCode() : 0);
        result = 31 * result + (tertiaryText != null ? tertiaryText.hashCode() : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (cancelAction != null ? cancelAction.hashCode() : 0);

        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // There is no list to take the single image out of, so every item is refused.
        return false;
    }

    /**
     * Needed for serialization.
     */
    private Template55() {
    }

    /**
     * Copies references directly, so the template shares the item, text and action objects passed
     * to the builder.
     */
    private Template55(Builder builder) {
        super(builder);
        this.item = builder.item;
        this.primaryText = builder.primaryText;
        this.secondaryText = builder.secondaryText;
        this.tertiaryText = builder.tertiaryText;
        this.backgroundColor = builder.backgroundColor;
        this.cancelAction = builder.cancelAction;
    }

    public Template55 copy() {
        return new Template55(this);
    }

    /**
     * Every object field goes through CopyUtils.copy so the copy does not share them with t.
     * backgroundColor is an immutable Integer, so sharing it is enough.
     */
    public Template55(Template55 t) {
        super(t);
        this.item = CopyUtils.copy(t.item);
        this.primaryText = CopyUtils.copy(t.primaryText);
        this.secondaryText = CopyUtils.copy(t.secondaryText);
        this.tertiaryText = CopyUtils.copy(t.tertiaryText);
        this.backgroundColor = t.backgroundColor;
        this.cancelAction = CopyUtils.copy(t.cancelAction);
    }

    /**
     * A builder.
     */
    public static final class Builder extends Template.Builder<Template55, Builder> {

        /**
         * The image item parameter.
         */
        private final ImageItem item;

        /**
         * The text item.
         */
        private final TextItem primaryText;

        /**
         * The text item.
         */
        private final TextItem secondaryText;

        /**
         * The text item.
         */
        private final TextItem tertiaryText;

        /**
         * The cancel action.
         */
        private Action cancelAction;

        /**
         * The background Color.
         */
        private final Integer backgroundColor;

        /**
         * Creates a builder.
         *
         * @param item       the item
         */
        public Builder(
                final ImageItem item,
                final TextItem primaryText,
                final TextItem secondaryText,
                final TextItem tertiaryText,
                final Integer backgroundColor
                ) {
            // These five fields are final, so they are fixed once the builder exists. Only
            // cancelAction can change afterwards.
            this.item = item;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.tertiaryText = tertiaryText;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Sets the cancel action.
         * @param action the action.
         * @return the builder
         */
        public Builder withCancelAction(Action action) {
            // Overwrites any earlier action. Passing null leaves the template without a cancel
            // action, and validate does not check it.
            this.cancelAction = action;
            return this;
        }

        @Override
        public Template55 create() {
            return new Template55(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        @Override
        public void validate(Template55 template) throws ValidationException {
            // Each text item is null-checked before getStyleSpans is called on it. Reversing that
            // order would throw NullPointerException instead of a ValidationException naming the
            // field.
            ValidationUtils.checkNotNull(template.item, "item");
            ValidationUtils.checkNotNull(template.primaryText, "primaryText");
            ValidationUtils.checkNotNull(template.primaryText.getStyleSpans(), "primaryText color");
            ValidationUtils.checkNotNull(template.secondaryText, "secondaryText");
            ValidationUtils.checkNotNull(template.secondaryText.getStyleSpans(), "secondaryText color");
            ValidationUtils.checkNotNull(template.tertiaryText, "tertiaryText");
            ValidationUtils.checkNotNull(template.tertiaryText.getStyleSpans(), "tertiaryText color");
            // Reads this builder's own field, not template.backgroundColor. create copies it
            // unchanged, so for a template built here both hold the same value.
            ValidationUtils.checkNotNull(backgroundColor, "backgroundColor");
            // checkLargeImagePath takes a list, so the single image is wrapped in a one-element
            // list. The earlier null check on item ensures the element is not null.
            final List<ImageItem> mainImage = Collections.singletonList(template.item);
            TemplateUtils.checkLargeImagePath(mainImage);
        }
    }

    public int getTemplateId() {
        return 55;
    }

}
