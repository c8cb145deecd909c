/*
 * Adds an optional footer on top of a header template. The class extends BaseHeaderTemplate rather
 * than BaseFooterTemplate, so the footer field and its equals, hashCode and copy handling live
 * here on their own. Builder values and copy constructors pass through BaseHeaderTemplate,
 * BaseItemTemplate and BaseTemplate, and each level takes only its own field. equals and hashCode
 * let the superclasses compare header, items and template id first, and only then consider the
 * footer.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * Base class representing a {@link com.amazon.firecard.template.Template} that contains a header
 * and footer
 */
public abstract class BaseHeaderFooterTemplate<I extends Item> extends BaseHeaderTemplate<I>
        implements FooterDisplay {

    /**
     * {@link com.amazon.firecard.Card} footer
     */
    private TextItem footer;

    /**
     * Creates a new BaseHeaderFooterTemplate object with no fields set.  This object is not valid
     * until you set all required fields.
     */
    public BaseHeaderFooterTemplate() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass rather than instanceof, so a header-footer template never equals an
        // instance of another template class with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The superclasses compare header, items and template id before the footer is looked at.
        if (!super.equals(o)) {
            return false;
        }

        BaseHeaderFooterTemplate<?> that = (BaseHeaderFooterTemplate<?>) o;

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
    public BaseHeaderFooterTemplate(Builder builder) {
        super(builder);
        // The footer goes through CopyUtils.copy after the superclass has handled header and
        // items.
        this.footer = CopyUtils.copy(builder.footer);
    }

    /**
     * Copy constructor. Makes a deep copy of a given {@link
     * com.amazon.firecard.template.BaseHeaderFooterTemplate}.
     *
     * @param baseHeaderFooterTemplate {@link com.amazon.firecard.template.BaseHeaderFooterTemplate}
     * to copy
     */
    public BaseHeaderFooterTemplate(BaseHeaderFooterTemplate baseHeaderFooterTemplate) {
        super(baseHeaderFooterTemplate);
        // Reads the source through getFooter, so a subclass override of that getter decides what
        // gets copied.
        this.footer = CopyUtils.copy(baseHeaderFooterTemplate.getFooter());
    }

    /**
     * Base builder class for {@link com.amazon.firecard.template.BaseHeaderFooterTemplate}
     * instances.
     */
    public abstract static class Builder<
            T extends BaseHeaderFooterTemplate,
            I extends Item,
            B extends Builder> extends BaseHeaderTemplate.Builder<T, I, B> {

        /**
         * {@link com.amazon.firecard.Card} footer
         */
        public final TextItem footer;

        /**
         * Builder for creation of new {@link com.amazon.firecard.template.BaseHeaderFooterTemplate}
         * instances.
         *
         * @param templateId template id
         * @param items items
         * @param header header
         * @param footer footer
         */
        public Builder(
                int templateId,
                List<I> items,
                TextItem header,
                TextItem footer) {

            // The header goes up to the superclass builder, while the footer is kept here as
            // given.
            super(templateId, items, header);
            this.footer = footer;
        }
    }
}
