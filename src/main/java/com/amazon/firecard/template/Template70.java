/*
 * Models a layout with an optional header and footer and a list of plain image items. The builder
 * sets header, footer and the whole image list, and create() passes it to a private constructor
 * that takes its own copy of the list. validate requires at least one image and has TemplateUtils
 * check large and small image paths, reporting an empty list under the name items. Copies go
 * through a public copy constructor that copies the footer and images through CopyUtils.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Template having a header, footer and list of images to be displayed
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template70 extends Template {
    public static final class Builder extends Template.Builder<Template70, Builder> {
        private TextItem footer;
        private String header;
        private final List<ImageItem> images = new ArrayList<>();

        public Builder withFooter(TextItem newFooter) {
            footer = newFooter;
            return this;
        }

        public Builder withHeader(String newHeader) {
            header = newHeader;
            return this;
        }

        /**
         * Replaces rather than appends, and there is no single-image adder, so the full list must
         * be given in one call; null leaves it empty.
         */
        public Builder withImages(List<ImageItem> newImages) {
            images.clear();
            if (newImages != null) {
                images.addAll(newImages);
            }

            return this;
        }

        @Override
        public Template70 create() {
            return new Template70(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        @Override
        public void validate(Template70 instance) throws ValidationException {
            // Header and footer are not required; only a non-empty image list is.
            ValidationUtils.checkNotEmpty(instance.images, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(instance.images);
        }
    }

    private TextItem footer;
    private String header;
    private List<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Template70 && super.equals(o)) {
            Template70 that = (Template70) o;

            return (footer != null ? footer.equals(that.footer) : that.footer == null)
                    && (header != null ? header.equals(that.header)
                            : that.header == null)
                    && (images != null ? images.equals(that.images)
                            : that.images == null);
        }

        return false;
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public List<ImageItem> getImages() {
        return images;
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public int getTemplateId() {
        return 70;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);

        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        if (item instanceof ImageItem) {
            ImageItem imageToRemove = (ImageItem) item;
            // Only ImageItem arguments can match. The first equal image is removed, and the result
            // says whether one was found.
            return images != null && images.remove(imageToRemove);
        }

        return false;
    }

    private Template70() {
    }

    private Template70(Builder builder) {
        super(builder);
        header = builder.header;
        footer = builder.footer;
        // Copies the builder's list, so a later withImages on the same builder does not change
        // this template's images.
        images = new ArrayList<>(builder.images);
    }

    @Override
    public Template70 copy() {
        return new Template70(this);
    }

    /**
     * Public, unlike the builder and no-argument constructors, so callers can copy a template
     * directly as well as through copy().
     */
    public Template70(Template70 copy) {
        super(copy);
        header = copy.header;
        footer = CopyUtils.copy(copy.footer);
        images = CopyUtils.copyList(copy.images);
    }
}
