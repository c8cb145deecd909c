/*
 * Represents a card that shows nothing; only the template id comes from its Builder. Per its
 * annotation, Jackson records the concrete class name as the type id when serializing.
 */
package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;

/** 
 * A template which displays no items
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class EmptyTemplate extends BaseItemTemplate<Template> {
    // Default Constructor required for Jackson
    public EmptyTemplate() {
        // do nothing
    }

    public EmptyTemplate(final Builder builder) {
        super(builder);
    }

    @Override
    public Template copy() {
        return new EmptyTemplate(this);
    }

    public EmptyTemplate(final EmptyTemplate template) {
        super(template);
    }

    /**
     * Returns null rather than an empty list, so image consumers need a null check.
     */
    @Override
    public List<ImageItem> getImages() {
        return null;
    }

    public static abstract class Builder<T extends EmptyTemplate, B extends EmptyTemplate.Builder>
        extends BaseItemTemplate.Builder<T, Item, B> {    

        /**
         * Only the id is taken; the item list is fixed to an immutable empty list, and this
         * builder has no setters.
         */
        public Builder(final int templateId) {
            super(templateId, Collections.emptyList());
        }
    }
}
