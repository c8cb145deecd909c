/*
 * Adds an optional header to an item template. Values arrive either through a Builder, whose
 * public final fields carry them down through BaseItemTemplate and BaseTemplate, or through a copy
 * constructor that walks the same chain. equals and hashCode let the superclasses compare items
 * and template id first, then include the header. The header is exposed through getHeaderLines.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * Base class representing a {@link com.amazon.firecard.template.Template} that contains a header
 */
public abstract class BaseHeaderTemplate<I extends Item> extends BaseItemTemplate<I>
        implements HeaderDisplay {

    /**
     * {@link com.amazon.firecard.Card} header
     */
    private TextItem header;

    /**
     * Creates a new BaseHeaderTemplate object with no fields set.  This object is not valid until
     * you set all required fields.
     */
    public BaseHeaderTemplate() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass rather than instanceof, so templates of different concrete classes are
        // never equal, even with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // The superclasses compare items and template id before the header is looked at.
        if (!super.equals(o)) {
            return false;
        }

        BaseHeaderTemplate<?> that = (BaseHeaderTemplate<?>) o;

        // Two null headers count as equal.
        return (header != null ? header.equals(that.header) : that.header == null);

    }

    @Override
    public TextItem getHeaderLines() {
        return header;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines with the usual 31 multiplier; a null header contributes 0.
        result = 31 * result + (header != null ? header.hashCode() : 0);
        return result;

    }

    // BEGIN: Builder and copy constructors.

    /**
     * Default constructor for the builder. Should be called from child classes.
     *
     * @param builder Builder to use to instantiate new object
     */
    public BaseHeaderTemplate(Builder builder) {
        super(builder);
        // The header passes through CopyUtils.copy instead of keeping the builder's reference
        // directly.
        this.header = CopyUtils.copy(builder.header);
    }

    /**
     * Copy constructor. Makes a deep copy of a given {@link
     * com.amazon.firecard.template.BaseHeaderTemplate}.
     *
     * @param baseHeaderTemplate {@link com.amazon.firecard.template.BaseHeaderTemplate} to copy
     */
    public BaseHeaderTemplate(BaseHeaderTemplate baseHeaderTemplate) {
        super(baseHeaderTemplate);
        // Reads the source through getHeaderLines, so a subclass override of that getter decides
        // what gets copied.
        this.header = CopyUtils.copy(baseHeaderTemplate.getHeaderLines());
    }

    /**
     * Base builder class for {@link com.amazon.firecard.template.BaseHeaderTemplate} instances.
     */
    public abstract static class Builder<
            T extends BaseHeaderTemplate,
            I extends Item,
            B extends Builder> extends BaseItemTemplate.Builder<T, I, B> {

        /**
         * {@link com.amazon.firecard.Card} header
         */
        public final TextItem header;

        /**
         * Builder for creation of new {@link com.amazon.firecard.template.BaseHeaderTemplate}
         * instances.
         *
         * @param templateId template id
         * @param items items
         * @param header header
         */
        public Builder(
                int templateId,
                List<I> items,
                TextItem header) {

            super(templateId, items);
            // Stored as given; copying happens only when a template is built from this builder.
            this.header = header;
        }
    }
}
