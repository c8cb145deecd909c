/*
 * Defines a template with a header and footer whose items are DescriptiveImageItems, adding an
 * editorial ImageItem and an optional background color beside them. The abstract Builder takes the
 * editorial item along with the template id, items, header and footer; concrete subclasses supply
 * creation. The template constructor forwards the shared parts to BaseHeaderFooterTemplate and
 * keeps the editorial item produced by CopyUtils.copy. copy runs the copy constructor, which takes
 * the same steps from an existing template, so both paths end up with the same fields.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;

/**
 * <p>
 * Renders a set of images in a horizontal list with header and footer.
 * On the other side of the first item
 * there will be editorial content presented.
 * </p>
 */
public class EditorialDescriptiveHeaderFooterTemplate extends BaseHeaderFooterTemplate<DescriptiveImageItem> implements EditorialDisplay {

    /**
     * For BaseHeaderFooterTemplate classes items are images.
     */
    @Override
    public List<? extends ImageItem> getImages() {
        // Returns only the items; the editorial item is not part of this list and is read through
        // getEditorialItem.
        return getItems();
    }

    /**
     * Builder class to create {@link EditorialDescriptiveHeaderFooterTemplate}.
     */
    public abstract static class Builder<T extends BaseHeaderFooterTemplate, B extends BaseHeaderFooterTemplate.Builder> extends BaseHeaderFooterTemplate.Builder<T, DescriptiveImageItem, B> {

        /**
         * This will be displayed on the left of the items
         */
        private final ImageItem editorialItem;

        /**
         * Background color to be displayed. If no editorial background is provided, a transparent background will be shown.
         */
        private Integer backgroundColor;

        /**
         * Constructor for Builder class.
         *
         * @param templateId    {@link Template}'s identifier
         * @param editorialItem {@link ImageItem}: item to be displayed on the left of this template
         * @param items         {@link List<DescriptiveImageItem>}: items to be displayed on the right of this template
         * @param header        {@link TextItem}: text to be displayed as header
         * @param footer        {@link TextItem}: text to be displayed as footer
         */
        public Builder(int templateId, ImageItem editorialItem, List<DescriptiveImageItem> items, TextItem header, TextItem footer) {
            super(templateId, items, header, footer);
            // Stored as given in a final field; the copy is taken when the template is
            // constructed.
            this.editorialItem = editorialItem;
        }

        /**
         * Setter method for editorial background color.
         *
         * @param color {@link Integer} ARGB color
         * @return {@link Builder}
         */
        public Builder<T, B> withBackgroundColor(Integer color) {
            // Null is accepted and leaves the color unset. Returns Builder<T, B> rather than B, so
            // chaining continues on this generic type.
            backgroundColor = color;
            return this;
        }
    }

    /**
     * This will be displayed on the left of the item in {@link #getItems}
     */
    private ImageItem editorialItem;

    /**
     * Background color to be displayed. If no editorial background is provided, a transparent background will be shown.
     */
    private Integer backgroundColor;

    /**
     * Returns the background color for this template.
     *
     * @return editorial background color
     */
    @Override
    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Returns the editorial item that will be displayed on the left of the items.
     *
     * @return editorial item
     */
    @Override
    public ImageItem getEditorialItem() {
        return editorialItem;
    }

    /**
     * Builder constructor for {@link EditorialDescriptiveHeaderFooterTemplate}
     *
     * @param builder {@link EditorialDescriptiveHeaderFooterTemplate.Builder}
     */
    public EditorialDescriptiveHeaderFooterTemplate(Builder builder) {
        super(builder);
        // The editorial item passes through CopyUtils.copy; the immutable Integer color is
        // assigned directly.
        editorialItem = CopyUtils.copy(builder.editorialItem);
        backgroundColor = builder.backgroundColor;
    }

    /**
     * Creates a deep copy of this template.
     *
     * @return the copy
     */
    @Override
    public Template copy() {
        // The copy has the runtime class EditorialDescriptiveHeaderFooterTemplate, even when
        // called on a subclass.
        return new EditorialDescriptiveHeaderFooterTemplate(this);
    }

    /**
     * Copy constructor for {@link EditorialDescriptiveHeaderFooterTemplate}
     *
     * @param template {@link EditorialDescriptiveHeaderFooterTemplate} object
     */
    public EditorialDescriptiveHeaderFooterTemplate(EditorialDescriptiveHeaderFooterTemplate template) {
        super(template);
        // Reads through the getters, which return the same fields the builder constructor fills.
        editorialItem = CopyUtils.copy(template.getEditorialItem());
        backgroundColor = template.getBackgroundColor();
    }

    /**
     * Empty constructor to be used only by Jackson
     */
    public EditorialDescriptiveHeaderFooterTemplate() {
        //default constructor for Jackson
    }
}
