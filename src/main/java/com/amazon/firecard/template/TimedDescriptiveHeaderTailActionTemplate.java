package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Template that contains a list of items, and header with an action.
 */
public class TimedDescriptiveHeaderTailActionTemplate extends BaseHeaderTemplate<TimedDescriptiveImageItem>
        implements TailActionDisplay {
    /**
     * Builder for TimedDescriptiveHeaderTailActionTemplate.
     * @param <T> the type of BaseHeaderTemplate Template, must be subclass of BaseHeaderTemplate.
     * @param <B> The type of Builder for the template
     */
    public abstract static class Builder<T extends BaseHeaderTemplate, B extends BaseHeaderTemplate.Builder>
            extends BaseHeaderTemplate.Builder<T, TimedDescriptiveImageItem, B> {


        /**
         * Constructor.
         * @param id The template id
         * @param items The list of items in this template.
         * @param headerItem The header item of the template.
         */
        public Builder(final int id, final List<TimedDescriptiveImageItem> items, final TextItem headerItem) {
            super(id, items, headerItem);
        }

        /** The tail action. */
        private Action tailAction;

        /**
         * Set the tail action.
         * @param action The tail action.
         * @return This builder.
         */
        public TimedDescriptiveHeaderTailActionTemplate.Builder<T, B> withTailAction(final Action action) {
            // Stored on the builder and copied into the template by the builder constructor.
            this.tailAction = action;
            return this;
        }
    }

    /** Empty constructor for JSON deserialization. */
    public TimedDescriptiveHeaderTailActionTemplate() {

    }

    /** The tail action. */
    private Action tailAction;

    /**
     * Copy constructor.
     * @param src The Template to copy.
     */
    public TimedDescriptiveHeaderTailActionTemplate(final TimedDescriptiveHeaderTailActionTemplate src) {
        super(src);
        // Read through getTailAction and passed through CopyUtils.copy, as the builder constructor
        // does.
        this.tailAction = CopyUtils.copy(src.getTailAction());
    }

    /** {@inheritDoc} */
    @Override
    public Template copy() {
        return new TimedDescriptiveHeaderTailActionTemplate(this);
    }

    /**
     * Constructor.
     * @param builder The Builder.
     */
   public TimedDescriptiveHeaderTailActionTemplate(final TimedDescriptiveHeaderTailActionTemplate.Builder builder) {
        super(builder);
        // The builder's tail action goes through CopyUtils.copy, as the copy constructor does.
        this.tailAction = CopyUtils.copy(builder.tailAction);
    }

    /** {@inheritDoc} */
    @Override
    public Action getTailAction() {
        return this.tailAction;
    }

    /** {@inheritDoc} */
    @Override
    public List<? extends DescriptiveImageItem> getImages() {
        // A raw list holds each item's image item in item order. It is built fresh on each call,
        // so changing it does not change the template.
        final List retval = new ArrayList<>();
        for (final TimedDescriptiveImageItem item : getItems()) {
            retval.add(item.getImageItem());
        }
        return retval;
    }
}
