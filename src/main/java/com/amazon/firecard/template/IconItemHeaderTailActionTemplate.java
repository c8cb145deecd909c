/*
 * A header template over IconItems with an optional tail Action, which passes through
 * CopyUtils.copy whether it comes from a builder or from another instance. The items are IconItems
 * rather than ImageItems, so the template reports no images.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class IconItemHeaderTailActionTemplate extends BaseHeaderTemplate<IconItem> implements TailActionDisplay {

    private Action tailAction;

    public IconItemHeaderTailActionTemplate() {}

    @Override
    public List<? extends ImageItem> getImages() {
        // Always null, not an empty list, so callers of getImages must check for null; the icon
        // items remain reachable through getItems.
        return null;
    }

    @Override
    public Action getTailAction() {
        return tailAction;
    }

    public IconItemHeaderTailActionTemplate(Builder builder) {
        super(builder);
        tailAction = CopyUtils.copy(builder.tailAction);
    }

    @Override
    public Template copy() {
        return new IconItemHeaderTailActionTemplate(this);
    }

    public IconItemHeaderTailActionTemplate(final IconItemHeaderTailActionTemplate that) {
        super(that);
        tailAction = CopyUtils.copy(that.getTailAction());
    }

    public static abstract class Builder<T extends BaseHeaderTemplate, B extends BaseHeaderTemplate.Builder> extends BaseHeaderTemplate.Builder<T, IconItem, B> {
        private Action tailAction;

        public Builder(final int itemCount, final List<IconItem> items, final TextItem header) {
            super(itemCount, items, header);
        }

        /**
         * Returns this typed as Builder<T, B>, so subclass-only builder methods must come before
         * it in a chain.
         */
        public Builder<T, B> withTailAction(final Action tailAction) {
            this.tailAction = tailAction;
            return this;
        }

    }
}
