/*
 * Provides a header/footer template whose items are tagged items, each a main image item with
 * optional tags. It keeps two lazily built caches: a flat image list drawn from main items and
 * image tags, and a map from each main item to its tagged item. removeItem uses the map to accept
 * either a tagged item or its main item, and it clears the image cache so the next getImages
 * rebuilds it. Copies start with both caches empty.
 */
package com.amazon.firecard.template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A headless template that associates tags to a main item.
 */
public class TaggedHeaderFooterTemplate extends BaseHeaderFooterTemplate<TaggedItem> {

    // Cache for the images.
    private List<ImageItem> imageCache;
    private Map<DescriptiveImageItem, TaggedItem> itemsByMainItem;

    /**
     * @see Builder
     */
    @SuppressWarnings("UnusedDeclaration")
    public TaggedHeaderFooterTemplate() {
    }

    private void associateTaggedItemsIfNeeded() {
        // Builds the map only once, and only when items exist. If two tagged items have equal main
        // items, the later one replaces the earlier in the map, so lookups by that main item find
        // the later one.
        if (itemsByMainItem == null && getItems() != null) {
            itemsByMainItem = new HashMap<>(getItems().size());
            for (TaggedItem item : getItems()) {
                // Null items are skipped.
                if (item != null) {
                    itemsByMainItem.put(item.getMainItem(), item);
                }
            }
        }
    }

    private TaggedItem getAssociatedTaggedItem(Item item) {
        if (item instanceof TaggedItem) {
            return (TaggedItem) item;
        }

        if (item instanceof DescriptiveImageItem) {
            associateTaggedItemsIfNeeded();
            // A main item with no tagged item in the map, or a template with no items, yields
            // null, and removeItem then returns false.
            return itemsByMainItem != null ? itemsByMainItem.get(item) : null;
        }

        return null;
    }

    private void removeAssociatedTaggedItem(TaggedItem item) {
        if (item != null && itemsByMainItem != null) {
            itemsByMainItem.remove(item.getMainItem());
        }
    }

    @Override
    public List<ImageItem> getImages() {
        if (imageCache == null) {
            // The cached list is returned directly and stays the same until removeItem clears it;
            // if the items list is null, extractImages returns null and that null is cached.
            imageCache = TaggedItem.extractImages(getItems());
        }

        return imageCache;
    }

    @Override
    public boolean removeItem(Item item) {
        // Resolves the argument into a tagged item: a tagged item is used as is, and a descriptive
        // image item is looked up by main item. Any other kind of item resolves to null.
        TaggedItem taggedItem = getAssociatedTaggedItem(item);
        // Check that "taggedItem" and the items list are not null.
        if (taggedItem != null && getItems() != null) {
            // Reinitialize the image cache in order to fetch the new images.
            imageCache = null;

            // Try to remove the tagged item from the items
            if (getItems().remove(taggedItem)) {
                // Remove the tagged item from the map associating items.
                removeAssociatedTaggedItem(taggedItem);
                // Returns true only when the list actually contained the tagged item, which
                // List.remove decides by equals.
                return true;
            }
        }

        return false;
    }

    public TaggedHeaderFooterTemplate(Builder builder) {
        super(builder);
    }

    public TaggedHeaderFooterTemplate(TaggedHeaderFooterTemplate template) {
        super(template);
    }

    @Override
    public Template copy() {
        return new TaggedHeaderFooterTemplate(this);
    }

    public static abstract class Builder<T extends TaggedHeaderFooterTemplate, B extends Builder>
            extends BaseHeaderFooterTemplate.Builder<T, TaggedItem, B> {
        public Builder(
                int nbItemsCount, List<TaggedItem> items, TextItem header, TextItem footer) {
            super(nbItemsCount, items, header, footer);
        }
    }
}
