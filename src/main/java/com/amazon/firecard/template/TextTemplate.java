package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * TextTemplate represents a template for a single textual item.
 *
 */
public class TextTemplate extends BaseTemplate {
    /**
     * Builder for TextTemplate.
     * @param <T> the type of TextTemplate, must be subclass of TextTemplate.
     * @param <B> The type of Builder for the template
     */
    public abstract static class Builder<T extends TextTemplate, B extends Builder>
            extends BaseTemplate.Builder<T, B> {
        /** The text to display. */
        public final TextItem textItem;

        /**
         * Constructor.
         * @param id The template id.
         * @param textItem The main text item.
         */
        public Builder(final int id, final TextItem textItem) {
            super(id);
            this.textItem = textItem;
        }

        /**
         * Add an action to the text.
         * @param action The action.
         * @return This Builder.
         */
        public TextTemplate.Builder withPrimaryTextAction(final Action action) {
            // Returns this as the raw TextTemplate.Builder, not the generic B.
            super.withPrimaryAction(action);
            return this;
        }
    }

    /** Empty Constructor. */
    private TextTemplate() {

    }

    /**
     * The one text item; it is not counted by getItemCount or reachable by removeItem.
     */
    private TextItem textItem;

    /**
     * Copy constructor.
     * @param src The TextTemplate to copy.
     */
    private TextTemplate(final TextTemplate src) {
        super(src);
        // Goes through CopyUtils.copy like the builder constructor, not a plain reference
        // assignment.
        this.textItem = CopyUtils.copy(src.getText());
    }

    /** {@inheritDoc} */
    @Override
    public Template copy() {
        return new TextTemplate(this);
    }

    public TextTemplate(final TextTemplate.Builder builder) {
        super(builder);
        this.textItem = CopyUtils.copy(builder.textItem);
    }
    /**
     * @return The single text item in this Template.
     */
    public TextItem getText() {
        return textItem;
    }

    @Override
    public List<? extends ImageItem> getImages() {
        // Callers must handle null here; this template has no images, and its text item is not
        // counted as an item.
        return null;
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public boolean removeItem(final Item item) {
        return false;
    }
}
