/*
 * A header template whose items are branded images, plus one tail action exposed through
 * TailActionDisplay. getImages simply returns the item list. The builder collects the tail action
 * privately, and the constructor passes it through CopyUtils.copy. The copy constructor and copy()
 * do the same from an existing template.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * A header template of {@link BrandedImageItem}s with a single tail call to action.
 */
public final class BrandedHeaderTailActionTemplate extends BaseHeaderTemplate<BrandedImageItem>
        implements TailActionDisplay {

    private Action tailAction;

    public BrandedHeaderTailActionTemplate() {
        //empty no-arg constructor for object mapper
    }

    /**
     * This returns the same list as getItems(), typed as BrandedImageItem.
     */
    @Override
    public List<BrandedImageItem> getImages() {
        return getItems();
    }

    /**
     * Returns the action object to render the call to action
     */
    @Override
    public Action getTailAction() {
        return tailAction;
    }

    /**
     * The outer constructor can read the builder's private tailAction because the builder is a
     * nested class.
     */
    public BrandedHeaderTailActionTemplate(Builder builder) {
        super(builder);
        this.tailAction = CopyUtils.copy(builder.tailAction);
    }

    public BrandedHeaderTailActionTemplate(BrandedHeaderTailActionTemplate template) {
        super(template);
        this.tailAction = CopyUtils.copy(template.getTailAction());
    }

    /**
     * copy() goes through the copy constructor, which also passes the tail action through
     * CopyUtils.copy.
     */
    @Override
    public Template copy() {
        return new BrandedHeaderTailActionTemplate(this);
    }

    public static abstract class Builder<T extends BrandedHeaderTailActionTemplate, B extends Builder>
            extends BaseHeaderTemplate.Builder<T, BrandedImageItem, B> {

        /**
         * The field starts null, so a template built without withTailAction has a null tail
         * action.
         */
        private Action tailAction;

        public Builder(
                final int type,
                final List<BrandedImageItem> items,
                final TextItem title) {
            super(type, items, title);
        }

        /*
        * A {@link Action} object to represent the call to action.
        *
        */
        public Builder<T, B> withTailAction(final Action action) {
            this.tailAction = action;
            // This returns this typed as Builder<T, B> rather than B, so a chain that needs
            // subclass-only methods after this call must cast.
            return this;
        }
    }
}
