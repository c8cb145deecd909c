/*
 * Holds the list of main items for a template, on top of the template id kept by BaseTemplate.
 * Builders and copy constructors pass the list through CopyUtils.copyList. copyWithNewItems copies
 * the whole template and then swaps in a new list. The item list may be null: getItemCount then
 * reports 0, removeItem returns false and equals treats two null lists as equal.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * Base class representing a {@link com.amazon.firecard.template.Template} that contains items to
 * be displayed as content in the card
 */
public abstract class BaseItemTemplate<I extends Item> extends BaseTemplate
        implements ItemDisplay<I> {

    /**
     * List of {@link com.amazon.firecard.template.Item}s to be displayed as the main items of the
     * card.
     */
    private List<I> items;

    /**
     * Creates a new BaseItemTemplate object with no fields set.  This object is not valid until
     * you set all required fields.
     */
    public BaseItemTemplate() {
        super();
    }

    /**
     * Allows setting new items on a copied Template
     *
     * @param items New items to modify existing {@link com.amazon.firecard.template.Template} with
     * @return New {@link Template} object with updated items
     */
    public Template copyWithNewItems(List<I> items) {
        // Relies on copy() returning an object of this hierarchy; otherwise the cast fails with
        // ClassCastException.
        BaseItemTemplate copy = (BaseItemTemplate) copy();
        // The given list is stored as is, without CopyUtils.copyList, so the copy shares that list
        // with the caller and later changes to it show in the copy.
        copy.items = items;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        BaseItemTemplate<?> that = (BaseItemTemplate<?>) o;

        return (items != null ? items.equals(that.items) : that.items == null);
    }

    @Override
    public int getItemCount() {
        // A null list reports 0 items rather than throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public List<I> getItems() {
        return items;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (items != null ? items.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Changes the stored list in place and returns false when there is no list. Removal uses
        // the list's equals, so the first item equal to the argument is the one removed.
        return getItems() != null && getItems().remove(item);
    }

    // BEGIN: Builder and copy constructors.

    /**
     * Default constructor for the builder. Should be called from child classes.
     *
     * @param builder Builder to use to instantiate new object
     */
    public BaseItemTemplate(Builder builder) {
        super(builder);
        // The builder's list passes through CopyUtils.copyList instead of being stored directly.
        this.items = CopyUtils.copyList(builder.items);
    }

    /**
     * Copy constructor. Makes a deep copy of a given {@link
     * com.amazon.firecard.template.BaseItemTemplate}.
     *
     * @param baseItemTemplate {@link com.amazon.firecard.template.BaseItemTemplate} to copy
     */
    public BaseItemTemplate(BaseItemTemplate baseItemTemplate) {
        super(baseItemTemplate);
        // Reads the source through getItems, so a subclass override of that getter decides which
        // list gets copied.
        this.items = CopyUtils.copyList(baseItemTemplate.getItems());
    }

    /**
     * Base builder class for {@link com.amazon.firecard.template.BaseItemTemplate} instances.
     */
    public abstract static class Builder<T extends BaseItemTemplate, I extends Item, B extends
            Builder> extends BaseTemplate.Builder<T, B> {

        /**
         * List of {@link com.amazon.firecard.template.Item}s to be displayed as the main items of
         * the card.
         */
        public final List<I> items;

        /**
         * Builder for creation of new {@link com.amazon.firecard.template.BaseItemTemplate}
         * instances.
         *
         * @param templateId template id
         * @param items items to display in the card
         */
        public Builder(int templateId, List<I> items) {
            super(templateId);
            // Stored as given; copying happens only when a template is built from this builder.
            this.items = items;
        }
    }
}
