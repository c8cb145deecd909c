/*
 * Models a header layout whose items are DescriptiveImageItems, adding an editorial ImageItem and
 * an optional background color to the header and item list held by BaseHeaderTemplate. A concrete
 * subclass of the abstract Builder collects the values, and the builder constructor copies them
 * in. copy() produces a new template through the copy constructor, and the EditorialDisplay
 * getters read the two extra fields directly.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

public class EditorialDescriptiveHeaderTemplate extends BaseHeaderTemplate<DescriptiveImageItem> implements EditorialDisplay {

    private ImageItem editorialItem;
    private Integer backgroundColor;

    // Default Constructor required for Jackson
    public EditorialDescriptiveHeaderTemplate() {
        // do nothing
    }

    /**
     * Lets the base class take the id, items and header first, then reads the editorial fields;
     * backgroundColor stays null if withBackgroundColor was never called.
     */
    public EditorialDescriptiveHeaderTemplate(final Builder builder) {
        super(builder);
        this.editorialItem = CopyUtils.copy(builder.editorialItem);
        this.backgroundColor = builder.backgroundColor;
    }

    @Override
    public Template copy() {
        return new EditorialDescriptiveHeaderTemplate(this);
    }

    public EditorialDescriptiveHeaderTemplate(final EditorialDescriptiveHeaderTemplate template) {
        super(template);
        this.editorialItem = CopyUtils.copy(template.getEditorialItem());
        this.backgroundColor = template.getBackgroundColor();
    }

    @Override
    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public ImageItem getEditorialItem() {
        return editorialItem;
    }

    /**
     * Hands back the inherited item list as it is, which compiles because each
     * DescriptiveImageItem is an ImageItem.
     */
    @Override
    public List<? extends ImageItem> getImages() {
        return getItems();
    }

    public static abstract class Builder<T extends BaseHeaderTemplate,B extends BaseHeaderTemplate.Builder> 
        extends BaseHeaderTemplate.Builder<T, DescriptiveImageItem, B> {   
        
        private final ImageItem editorialItem;
        private Integer backgroundColor;

        public Builder(final int templateId, final ImageItem editorialItem, final List<DescriptiveImageItem> items, final TextItem header) {
            super(templateId, items, header);
            this.editorialItem = editorialItem;
        }

        public EditorialDescriptiveHeaderTemplate.Builder<T, B> withBackgroundColor(final Integer backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
    }
}
