/*
 * A header template over plain ImageItems that returns its items as its images and carries an
 * optional tail Action. That Action passes through CopyUtils.copy whether it comes from a builder
 * or from another instance.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class HeaderTailActionTemplate extends BaseHeaderTemplate<ImageItem> implements TailActionDisplay {

    private Action tailAction;

    public HeaderTailActionTemplate() {
    }

    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    @Override
    public Action getTailAction() {
        return tailAction;
    }

    public HeaderTailActionTemplate(final Builder builder) {
        super(builder);
        tailAction = CopyUtils.copy(builder.tailAction);
    }

    @Override
    public Template copy() {
        // Delegates to the copy constructor, so both the base header state and the tail action are
        // carried over.
        return new HeaderTailActionTemplate(this);
    }

    public HeaderTailActionTemplate(final HeaderTailActionTemplate that) {
        super(that);
        tailAction = CopyUtils.copy(that.getTailAction());
    }

    public static abstract class Builder<T extends BaseHeaderTemplate, B extends BaseHeaderTemplate.Builder> extends BaseHeaderTemplate.Builder<T, ImageItem, B> {
        private Action tailAction;

        public Builder(final int itemCount, final List<ImageItem> items, final TextItem header) {
            super(itemCount, items, header);
        }

        /**
         * Returns this typed as Builder<T, B> rather than B, so subclass-only builder methods
         * cannot be chained after it.
         */
        public Builder<T, B> withTailAction(final Action tailAction) {
            this.tailAction = tailAction;
            return this;
        }

    }
}
