/*
 * Template with a header, a footer and an extra secondary footer, whose items are typed as plain
 * Item. Its builders always start it with an empty item list. The base class handles the header,
 * footer and items. This class adds the secondary footer in both the builder constructor and the
 * copy constructor, each passing it through CopyUtils.copy. copy goes through the copy
 * constructor, and getImages returns null.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.Collections;
import java.util.List;

/**
 * Template displayed on Kindle devices, organized into sections.
 */
public class KindleSectionTemplate extends BaseHeaderFooterTemplate<Item> {
    private TextItem secondaryFooter;

    public KindleSectionTemplate() {
    }

    /**
     * Creates a KindleSectionTemplate from the given builder.
     *
     * @param builder Builder to use.
     */
    public KindleSectionTemplate(Builder builder) {
        // The base fields are set first, then the secondary footer is taken from the builder
        // through CopyUtils.copy.
        super(builder);

        //create deep copy
        this.secondaryFooter = CopyUtils.copy(builder.secondaryFooter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Template copy() {
        // Returns a new instance made by the copy constructor, which handles the base fields and
        // then the secondary footer.
        return new KindleSectionTemplate(this);
    }

    /**
     * Copy constructor.
     *
     * @param baseTemplate Template to copy.
     */
    public KindleSectionTemplate(KindleSectionTemplate baseTemplate) {
        super(baseTemplate);

        //copy secondary footer
        this.secondaryFooter = CopyUtils.copy(baseTemplate.secondaryFooter);
    }

    /**
     * Image items are not provided by this template.
     *
     * @return always null
     */
    @Override
    public List<ImageItem> getImages() {
        // Callers must check for null here, because this template returns no empty list.
        return null;
    }

    /**
     * Get the secondary footer.
     *
     * @return Secondary footer.
     */
    public TextItem getSecondaryFooter() {
        return secondaryFooter;
    }

    /**
     * A BuilderInterface to create a KindleSectionTemplate.
     */
    public abstract static class Builder<T extends KindleSectionTemplate, B extends Builder>
                                                            extends BaseHeaderFooterTemplate.Builder<T, Item, B> {
        private TextItem secondaryFooter;

        /**
         * Set the secondary footer text for the template.
         *
         * @param secondaryFooter The secondary footer for the template.
         */
        public KindleSectionTemplate.Builder<T, B> withSecondaryFooter(final TextItem secondaryFooter) {
            this.secondaryFooter = secondaryFooter;
            // Returns this typed as KindleSectionTemplate.Builder<T, B> rather than B. A chain
            // continuing after this call therefore sees only the methods of this builder type.
            return this;
        }

        /**
         * Creates a Builder with no items.
         *
         * @param templateId ID of the template.
         * @param header     Header of the template.
         * @param footer     Footer of the template.
         */
        public Builder(final int templateId, final TextItem header,
                       final TextItem footer) {
            // Starts with an immutable empty item list, and the secondary footer stays null unless
            // withSecondaryFooter sets it.
            super(templateId, Collections.<Item>emptyList(), header, footer);
        }

        /**
         * @param templateId ID of the template.
         * @param header     Header of the template.
         * @param footer     Primary footer of the template.
         * @param secondaryFooter  Secondary footer of the template.
         */
        public Builder(final int templateId, final TextItem header,
                       final TextItem footer, final TextItem secondaryFooter) {
            super(templateId, Collections.<Item>emptyList(), header, footer);
            // Same as the three-argument form, but the secondary footer is set at once.
            this.secondaryFooter = secondaryFooter;
        }
    }
}
