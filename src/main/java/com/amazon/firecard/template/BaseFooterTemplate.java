/*
 * Adds an optional footer to an item template. An instance is built either from a Builder or from
 * a copy constructor. The Builder's public final fields carry the values down through
 * BaseItemTemplate and BaseTemplate, and the copy constructor walks the same chain. Each level
 * handles only its own field. equals and hashCode follow the same pattern: the superclasses handle
 * their fields first, then the footer is added.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * Base class representing a {@link com.amazon.firecard.template.Template} that contains a footer
 */
public abstract class BaseFooterTemplate<I extends Item> extends BaseItemTemplate<I>
        implements FooterDisplay {

    /**
     * {@link com.amazon.firecard.Card} footer
     */
    private TextItem footer;

    /**
     * Creates a new BaseFooterTemplate object with no fields set.  This object is not valid
     * until you set all required fields.
     */
    public BaseFooterTemplate() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass rather than instanceof, so templates of different concrete classes are
        // never equal, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The superclasses compare items and template id before the footer is looked at.
        if (!super.equals(o)) {
            return false;
        }

        BaseFooterTemplate<?> that = (BaseFooterTemplate<?>) o;

        // Two null footers count as equal.
        return (footer != null ? footer.equals(that.footer) : that.footer == null);
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines with the usual 31 multiplier; a null footer contributes 0.
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    // BEGIN: Builder and copy constructors.

    /**
     * Default constructor for the builder. Should be called from child classes.
     *
     * @param builder Builder to use to instantiate new object
     */
    public BaseFooterTemplate(Builder builder) {
        super(builder);
        // The footer passes through CopyUtils.copy, like the other template fields, instead of
        // keeping the builder's reference directly.
        this.footer = CopyUtils.copy(builder.footer);
    }

    /**
     * Copy constructor. Makes a deep copy of a given {@link
     * com.amazon.firecard.template.BaseFooterTemplate}.
     *
     * @param baseFooterTemplate {@link com.amazon.firecard.template.BaseFooterTemplate} to copy
     */
    public BaseFooterTemplate(BaseFooterTemplate baseFooterTemplate) {
        super(baseFooterTemplate);
        // Reads the source through getFooter, so a subclass that overrides that getter decides
        // what gets copied.
        this.footer = CopyUtils.copy(baseFooterTemplate.getFooter());
    }

    /**
     * Base builder class for {@link com.amazon.firecard.template.BaseFooterTemplate} instances.
     */
    public abstract static class Builder<
            T extends BaseFooterTemplate,
            I extends Item,
            B extends Builder> extends BaseItemTemplate.Builder<T, I, B> {

        /**
         * {@link com.amazon.firecard.Card} footer
         */
        public final TextItem footer;

        /**
         * Builder for creation of new {@link com.amazon.firecard.template.BaseFooterTemplate}
         * instances.
         *
         * @param templateId template id
         * @param items items
         * @param footer footer
         */
        public Builder(
                int templateId,
                List<I> items,
                TextItem footer) {

            super(templateId, items);
            // Stored as given; CopyUtils.copy is applied only when a template is built from this
            // builder.
            this.footer = footer;
        }
    }
}
