/*
 * A header template whose DescriptiveImageItem items are also returned as its images, plus an
 * optional tail Action. The Action comes from a Builder subclass or from another instance and
 * passes through CopyUtils.copy in both cases; the no-arg constructor leaves it null.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class HeaderDescriptiveTailActionTemplate extends BaseHeaderTemplate<DescriptiveImageItem> implements TailActionDisplay {

    private Action tailAction;

    public HeaderDescriptiveTailActionTemplate() {}

    @Override
    public List<? extends DescriptiveImageItem> getImages() {
        return getItems();
    }

    @Override
    public Action getTailAction() {
        return tailAction;
    }

    public HeaderDescriptiveTailActionTemplate(Builder builder) {
        super(builder);
        tailAction = CopyUtils.copy(builder.tailAction);
    }

    @Override
    public Template copy() {
        return new HeaderDescriptiveTailActionTemplate(this);
    }

    public HeaderDescriptiveTailActionTemplate(final HeaderDescriptiveTailActionTemplate that) {
        super(that);
        tailAction = CopyUtils.copy(that.getTailAction());
    }

    /**
     * tailAction stays null unless withTailAction is called, and the template constructor reads
     * the field directly.
     */
    public static abstract class Builder<T extends BaseHeaderTemplate, B extends BaseHeaderTemplate.Builder> extends BaseHeaderTemplate.Builder<T, DescriptiveImageItem, B> {
        private Action tailAction;

        public Builder(final int itemCount, final List<DescriptiveImageItem> items, final TextItem header) {
            super(itemCount, items, header);
        }

        /**
         * Returns this typed as Builder<T, B>, not B, so methods that only a subclass builder adds
         * must be called earlier in a chain.
         */
        public Builder<T, B> withTailAction(final Action tailAction) {
            this.tailAction = tailAction;
            return this;
        }

    }
}
