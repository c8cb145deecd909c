/*
 * Represents a card with only a header, reusing BaseHeaderTemplate and giving it no items.
 */
package com.amazon.firecard.template;

import java.util.Collections;
import java.util.List;

/** 
 * A template which displays a header item, but no other items
 */
public class EmptyHeaderTemplate extends BaseHeaderTemplate<Item> {
    // Default Constructor required for Jackson
    public EmptyHeaderTemplate() {
        // do nothing
    }

    public EmptyHeaderTemplate(final Builder builder) {
        super(builder);
    }

    @Override
    public Template copy() {
        return new EmptyHeaderTemplate(this);
    }

    public EmptyHeaderTemplate(final EmptyHeaderTemplate template) {
        super(template);
    }

    /**
     * Gives null instead of an empty list, so callers that loop over the images must guard against
     * it.
     */
    @Override
    public List<ImageItem> getImages() {
        return null;
    }

    public static abstract class Builder<T extends EmptyHeaderTemplate, B extends EmptyHeaderTemplate.Builder>
        extends BaseHeaderTemplate.Builder<T, Item, B> {    

        public Builder(final int templateId, final TextItem header) {
            // The base builder receives an immutable empty list, so no items are supplied here.
            super(templateId, Collections.emptyList(), header);
        }
    }
}
