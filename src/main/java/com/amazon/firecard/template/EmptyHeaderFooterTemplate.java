/*
 * Represents a card with just a header and a footer, reusing BaseHeaderFooterTemplate with an
 * empty item list supplied by its Builder.
 */
package com.amazon.firecard.template;

import java.util.Collections;
import java.util.List;

/** 
 * A template which displays a header and footer item, but no other items
 */
public class EmptyHeaderFooterTemplate extends BaseHeaderFooterTemplate<Item>{
    // Default Constructor required for Jackson
    public EmptyHeaderFooterTemplate() {
        // do nothing
    }

    public EmptyHeaderFooterTemplate(final Builder builder) {
        super(builder);
    }

    @Override
    public Template copy() {
        return new EmptyHeaderFooterTemplate(this);
    }

    public EmptyHeaderFooterTemplate(final EmptyHeaderFooterTemplate template) {
        super(template);
    }

    /**
     * Returns null, not an empty list, so callers asking for images must check for null.
     */
    @Override
    public List<ImageItem> getImages() {
        return null;
    }

    public static abstract class Builder<T extends EmptyHeaderFooterTemplate, B extends EmptyHeaderFooterTemplate.Builder>
        extends BaseHeaderFooterTemplate.Builder<T, Item, B> {    

        public Builder(final int templateId, final TextItem header, final TextItem footer) {
            // Passes an immutable empty list to the base builder in place of items.
            super(templateId, Collections.emptyList(), header, footer);
        }
    }
}
