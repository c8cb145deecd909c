/*
 * Models a template item made of a required main image item plus an ordered list of image or text
 * tags, serialized by Jackson with its concrete class name. The builder collects the tags into its
 * own list and validates that the main item is present. Static extractImages flattens a list of
 * tagged items into their images for templates to display, and filterTags selects tags by class.
 * equals, hashCode and the copy constructor all cover the main item and the tags.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
/**
 * This represents an item that contains a main item and tags.
 * May be multiple tags but can be nulled or empty
 */
public class TaggedItem extends Item {

    /**
     * This method takes in a list of tagged items and generates a list of images.
     *
     * @param taggedItems the tagged items where to extract the images.
     * @return a list of the different images within the tagged items. One {@link TaggedItem} might
     * result in multiple {@link ImageItem}.
     */
    public static List<ImageItem> extractImages(List<TaggedItem> taggedItems) {
        // A null input gives null rather than an empty list, while an empty input gives an empty
        // list.
        List<ImageItem> images = null;

        // Only build a list when tagged items are given.
        if (taggedItems != null) {
            images = new ArrayList<>();

            for (TaggedItem item : taggedItems) {
                // Skip null items.
                if (item == null) {
                    continue;
                }

                // For each item, the main item comes first and then its image tags, in tag order,
                // while text tags are skipped. For example, items [main A with tags (text T, image
                // B), null] give [A, B].
                if (item.getMainItem() != null) {
                    images.add(item.getMainItem());
                }

                if (item.getTags() != null) {
                    for (Item tag : item.getTags()) {
                        if (tag instanceof ImageItem) {
                            images.add((ImageItem) tag);
                        }
                    }
                }
            }
        }

        return images;
    }

    private DescriptiveImageItem mainItem;
    private List<Item> tags;

    /** @see Builder */
    public TaggedItem() {
    }

    public TaggedItem(Builder builder) {
        super(builder);
        this.mainItem = builder.mainItem;
        // Copies the builder's tags into a new list, so tags added to the builder afterwards do
        // not change the created item.
        this.tags = new ArrayList<>(builder.tags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof TaggedItem) {
            if (!super.equals(o)) {
                return false;
            }
            TaggedItem taggedItem = (TaggedItem) o;
            return Objects.equals(mainItem, taggedItem.mainItem) &&
                    Objects.equals(tags, taggedItem.tags);
        }

        return false;
    }

    /**
     * Filters the given tags and returns only the ones instance of the given class.
     *
     * @param tagClass - The type of tags to return - If null, it will return an empty list.
     * @param <T>      class type of the item to return.
     * @return the list of tags matching the given class type.
     */
    public <T extends Item> List<T> filterTags(Class<T> tagClass) {
        // A new list is returned on every call, and it is empty when tagClass or the tags are
        // null; null tags never match because isInstance(null) is false.
        LinkedList<T> result = new LinkedList<>();
        if (tagClass != null && getTags() != null) {
            for (Item tag : getTags()) {
                if (tagClass.isInstance(tag)) {
                    // The cast matches the requested type because isInstance has just accepted the
                    // tag.
                    result.add((T) tag);
                }
            }
        }
        return result;
    }

    public DescriptiveImageItem getMainItem() {
        return mainItem;
    }

    public List<Item> getTags() {
        return tags;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme over the base hash, main item and tags, with nulls adding
        // 0, matching the fields that equals compares.
        int hash = super.hashCode();
        hash *= 31;
        hash += mainItem == null ? 0 : mainItem.hashCode();
        hash *= 31;
        hash += tags == null ? 0 : tags.hashCode();
        return hash;
    }

    @Override
    public TaggedItem copy() {
        return new TaggedItem(this);
    }

    public TaggedItem(TaggedItem item) {
        super(item);
        this.mainItem = CopyUtils.copy(item.mainItem);
        // The main item and each tag are duplicated through CopyUtils, so the copy holds its own
        // instances of them.
        this.tags = CopyUtils.copyList(item.tags);
    }

    /**
     * This builder expects a non <code>null</code> {@link DescriptiveImageItem}
     * instance passed in the constructor.
     * Tags can be added by using {@link #withImageTag(ImageItem)}
     * or {@link #withTextTag(TextItem)} but a tag is not mandatory.
     */
    public static class Builder extends Item.Builder<TaggedItem, Builder> {

        private final DescriptiveImageItem mainItem;
        /**
         * Tags keep the order in which withImageTag and withTextTag are called, and duplicate tags
         * are kept.
         */
        private final List<Item> tags = new ArrayList<>();

        /**
         * @param mainItem a required item around which the tags will be displayed.
         */
        public Builder(DescriptiveImageItem mainItem) {
            super();
            this.mainItem = mainItem;
        }

        /**
         * Add an image tag to the item.
         *
         * @param tag an image tag
         */
        public Builder withImageTag(ImageItem tag) {
            this.tags.add(tag);
            return this;
        }

        /**
         * Add a text tag to the item.
         *
         * @param tag a text tag
         */
        public Builder withTextTag(TextItem tag) {
            this.tags.add(tag);
            return this;
        }

        @Override
        public TaggedItem create() {
            return new TaggedItem(this);
        }

        @Override
        public void validate(TaggedItem item) throws ValidationException {
            // An empty tag list is valid, so a null main item is the only failure.
            ValidationUtils.checkNotNull(item.mainItem, "mainItem");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
