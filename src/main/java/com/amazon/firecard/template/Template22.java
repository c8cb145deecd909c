package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Template 22. format.
 * <pre>
 *   ------------------------------------
 *   | {header}                         |
 *   |                                  |
 *   |  ------------------------------  |
 *   |  |                            |  |
 *   |  |                            |  |
 *   |  |                            |  |
 *   |  |                            |  |
 *   |  ------------------------------  |
 *   |  {item description}{item icon}   |
 *   |  {item title}                    |
 *   |----------------------------------|
 *   | {footer}                         |
 *   ------------------------------------
 * </pre>
 *
 * @see DescriptiveImageItem
 * @see TextItem
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template22 extends Template {
    /**
     * Copies share the header string, since strings are immutable; the item and footer go through
     * CopyUtils.
     */
    private String header;
    private DescriptiveImageItem item;
    private TextItem footer;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Template22) || !super.equals(o)) {
            return false;
        }

        Template22 that = (Template22) o;

        // Compares the same three fields that hashCode mixes in, after the base fields checked by
        // super.equals. A new field has to be added to both methods.
        return (header != null ? header.equals(that.header) : that.header == null)
                && (item != null ? item.equals(that.item) : that.item == null)
                && (footer != null ? footer.equals(that.footer) : that.footer == null);
    }

    /** @return footer text item (can be {@code null}) */
    @Override
    public TextItem getFooter() {
        return footer;
    }

    /** @return template header (can be {@code null}) if none was specified */
    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public List<DescriptiveImageItem> getImages() {
        // Returns null rather than an empty list once the item has been removed.
        return item != null ? Collections.singletonList(item) : null;
    }

    /** @return template inner image item (can be {@code null}) */
    public DescriptiveImageItem getItem() {
        return item;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount() {
        return item != null ? 1 : 0;
    }

    @Override
    public int getTemplateId() {
        return 22;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Starts from the base hash and folds in each field with the multiplier 31, with a null
        // field counting as 0. Keep this in step with equals.
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (item != null ? item.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    /**
     * Removes an item from this template.
     * <p>
     * Removes {@link #getItem()} if {@code object.equals(item)}.
     * @param object The object to be removed if it is equal to the inner {@link #getItem() item}.
     * @return {@code true} if item was removed, {@code false} otherwise
     */
    @Override
    public boolean removeItem(Item object) {
        // Objects.equals treats two nulls as equal. So a null argument returns true when the item
        // is already gone, though nothing changes.
        if (Objects.equals(object, item)) {
            this.item = null;
            return true;
        }
        return false;
    }


    private Template22() {
    }

    private Template22(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.item = builder.item;
        this.footer = builder.footer;
    }

    @Override
    public Template22 copy() {
        return new Template22(this);
    }

    private Template22(Template22 other) {
        super(other);
        this.header = other.header;
        this.item = CopyUtils.copy(other.item);
        this.footer = CopyUtils.copy(other.footer);
    }

    /**
     * Builder for the Template 22.
     */
    public static final class Builder extends Template.Builder<Template22, Builder> {
        private String header;
        /**
         * Final and set only by the constructor, so each builder keeps the item it was made with.
         */
        private final DescriptiveImageItem item;
        private TextItem footer;

        /**
         * Constructor.
         * @param item template image item. Can't be {@code null}.
         */
        public Builder(DescriptiveImageItem item) {
            this.item = item;
        }

        /**
         * Sets the text item.
         *
         * @param footer a text item. If {@code null}, the footer is omitted
         * @return this builder
         */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Sets the header.
         *
         * @param header a header string. If {@code null}, the header is omitted
         * @return this builder
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        @Override
        public Template22 create() {
            return new Template22(this);
        }

        @Override
        public void validate(Template22 template) throws ValidationException {
            // Checks the builder's own item. create passes that same reference to the template, so
            // this has the same effect as checking template.item.
            ValidationUtils.checkNotNull(item, "item");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
