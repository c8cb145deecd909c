/*
 * Holds the data every displayable item shares: an id, a primary action, an optional list of
 * secondary actions and the id of a separate item that shows its details. Subclasses are built
 * through the nested Builder, whose private fields the builder constructor reads directly, or
 * duplicated through the copy constructor and copy. copyWithNewId reuses copy and then overwrites
 * the id. equals and hashCode both use exactly these four fields. The Jackson annotation writes
 * the concrete class name into the serialized form, so the right subclass can be restored from it.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.BaseBuilder;
import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.Copyable;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for all types of items
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class Item implements Copyable {
    private String id;                      // id for this item.
    private Action primary;                 // primary action
    /**
     * Null means there are no secondary actions. The builder stores null rather than an empty
     * list, and getSecondaryActions turns null into an empty list.
     */
    private List<Action> secondary;         // list of secondary actions.
    private String detailsId;                // id for the item to be shown for displaying details for this item.

    /**
     * Leaves every field null, so getSecondaryActions reports an empty list and every other getter
     * returns null.
     */
    public Item() {
    }

    /**
     * Create a copy of this item, and then set that copy's id to the given field.
     *
     * @param newId The new id to be set in the copy of this item.
     */
    public Item copyWithNewId(final String newId) {
        // The id is written straight onto the copy's private field, because Item offers no setter
        // for it.
        Item item = CopyUtils.copy(this);
        item.id = newId;
        return item;
    }

    /**
     * See the documentation of {@link Object#equals(Object)}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Item)) return false;

        final Item item = (Item) o;

        // Each field test treats two nulls as equal and a null against a non-null as different.
        // Only these four fields are compared, not any fields a subclass adds.
        if (id != null ? !id.equals(item.id) : item.id != null) return false;
        if (primary != null ? !primary.equals(item.primary) :
                item.primary != null) return false;
        // List equality compares elements in order, so the same actions in a different order make
        // two items unequal.
        if (secondary != null ? !secondary.equals(item.secondary) :
                item.secondary != null) return false;
        if (detailsId != null ? !detailsId.equals(item.detailsId) :
                item.detailsId != null) return false;

        return true;
    }

    /**
     * The id of the item that should be displayed to the user to provide details for this item.
     *
     * @return Id of item displaying details of this item.
     */
    public String getDetailsId() {
        return detailsId;
    }

    /**
     * Get the ID for this item.
     *
     * @return ID value, or null
     */
    public String getId() {
        return id;
    }

    /**
     * Get the primary action for this item, or null.
     *
     * @return Primary action for this item, or null.
     */
    public Action getPrimaryAction() {
        return primary;
    }

    /**
     * Get the secondary actions for this Item.
     *
     * @return Secondary actions for this item.
     */
    public List<Action> getSecondaryActions() {
        // Returns the stored list itself, which both constructors wrap as unmodifiable, or the
        // shared immutable empty list. Either way, callers cannot add actions through the result.
        return secondary == null ? Collections.<Action>emptyList() : secondary;
    }

    /**
     * Returns a hash code representing this object.
     * <p>
     * See {@link Object#hashCode()}
     */
    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual multiplier of 31, and a null
        // field counts as 0. With all four fields null the hash is 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (primary != null ? primary.hashCode() : 0);
        result = 31 * result + (secondary != null ? secondary.hashCode() : 0);
        result = 31 * result + (detailsId != null ? detailsId.hashCode() : 0);

        return result;
    }

    /**
     * Creates a new Item object.
     *
     * @param builder ItemBuilder that will be used to build the item.
     */
    public Item(Builder<? extends Item, ? extends Builder> builder) {
        this.id = builder.id;
        this.primary = builder.primary;
        // Wraps the builder's own list without copying it. Null is kept as null so the getter can
        // substitute an empty list.
        this.secondary = builder.secondary == null ? null :
                Collections.unmodifiableList(builder.secondary);
        this.detailsId = builder.detailsId;
    }

    /**
     * Perform a deep copy of an Item.
     *
     * @param newItem Item to copy.
     */
    public Item(Item newItem) {
        this.id = newItem.id;
        // Actions go through CopyUtils, while the String ids are shared because Strings cannot
        // change.
        this.primary = CopyUtils.copy(newItem.primary);
        //secondary actions
        final List<Action> secondaries = newItem.secondary;
        this.secondary = secondaries == null ? null : Collections.unmodifiableList(
                CopyUtils.copyList(secondaries));

        this.detailsId = newItem.detailsId;
    }

    /**
     * Copy this item and its subclass.
     * @return A copy of this item.
     */
    @Override
    public abstract Item copy();

    /**
     * A BuilderInterface to create Items.
     */
    public abstract static class Builder<I extends Item, B extends Builder>
            extends BaseBuilder<I, B> {
        private String id;
        private Action primary;
        private List<Action> secondary;
        private String detailsId;

        /**
         * Creates the list only when an action is first stored, so a builder that never gets
         * secondary actions keeps null.
         */
        private void ensureSecondaryActions() {
            if(secondary == null) {
                secondary = new ArrayList<>();
            }
        }

        /**
         * Clears the secondary actions for this item.
         *
         * @return This builder
         */
        public B clearSecondaryActions() {
            // Passing null reuses the clearing branch of withSecondaryActions.
            return this.withSecondaryActions(null);
        }

        /**
         * Sets the primary, and secondary actions for the builder.
         *
         * @param primaryAction    The new primary action for this item.
         * @param secondaryActions The new list of secondary actions for this Item.
         */
        public B withActions(final Action primaryAction,
                             final List<Action> secondaryActions) {
            this.primary = primaryAction;
            // The primary action is taken as given, null included. The list follows the
            // replace-or-clear rules of withSecondaryActions.
            return this.withSecondaryActions(secondaryActions);
        }

        /**
         * Set the details id.
         *
         * @param detailsId The detail id to set.
         * @return This builder.
         */
        public B withDetailsId(final String detailsId) {
            this.detailsId = detailsId;
            // getBuilder supplies the concrete builder type B, so chained calls keep the
            // subclass's own methods available.
            return getBuilder();
        }

        /**
         * Set the ID to be used for this item.
         *
         * @param id The ID to be used with this item.
         */
        public B withId(final String id) {
            this.id = id;

            return getBuilder();
        }

        /**
         * Set the primary action for this item.
         *
         * @param action The action to set.
         */
        public B withPrimaryAction(final Action action) {
            this.primary = action;
            return getBuilder();
        }

        /**
         * Adds a secondary action to the list of secondary actions.
         *
         * @param action The secondary action to add. If {@code null}, it will be ignored.
         * @return This builder
         */
        public B withSecondaryAction(final Action action) {
            if (action != null) {
                ensureSecondaryActions();
                this.secondary.add(action);
            }

            return getBuilder();
        }

        /**
         * Replaces the secondary actions of this item. A {@code null} or empty list clears them.
         *
         * @param newActions Actions to set.
         * @return This builder
         */
        public B withSecondaryActions(final List<Action> newActions) {
            // An empty list is stored as null. This means a built item never holds an empty
            // secondary list and compares equal to an item with none.
            if (newActions == null || newActions.isEmpty()) {
                this.secondary = null;
            } else {
                ensureSecondaryActions();
                // Clearing first makes this a replacement: after [c], passing [a, b] leaves [a,
                // b], not [c, a, b]. The elements are added into the builder's own list, so later
                // changes to the caller's list do not reach the builder.
                this.secondary.clear();
                this.secondary.addAll(newActions);
            }

            return getBuilder();
        }
    }
}
