package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A header at the top followed by a list of images.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template5 extends Template {

    /**
     * The header.
     */
    private String header;

    /**
     * The footer.
     */
    private TextItem footer;

    /**
     * The images.
     */
    private List<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Template5 is final, so instanceof accepts only Template5 instances, the same as a class
        // check.
        if (!(o instanceof Template5) || !super.equals(o)) {
            return false;
        }
        Template5 that = (Template5) o;
        return (footer != null ? footer.equals(that.footer) : that.footer == null) &&
                (header != null ? header.equals(that.header) : that.header == null) &&
                (images != null ? images.equals(that.images) : that.images == null);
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
        // Returns the stored list itself, so changes to it change this template. It may be null.
        return images;
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Hashes the same fields that equals compares, so equal templates hash alike.
     */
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
        return (item instanceof ImageItem) && images != null && images.remove(item);
    }

    /**
     * Needed for serialization.
     */
    private Template5() {
        super();
    }

    /**
     * The builder's list is copied, so later withImage calls on the same builder do not reach
     * this template.
     */
    private Template5(Builder builder) {
        super(builder);
        this.header = builder.header;
        this.footer = builder.footer;
        this.images = new ArrayList<>(builder.images);
    }

    public Template5 copy() {
        return new Template5(this);
    }

    private Template5(Template5 t) {
        super(t);
        // Strings are immutable, so the header is shared rather than copied.
        this.header = t.header;
        this.footer = CopyUtils.copy(t.footer);
        this.images = CopyUtils.copyList(t.images);
    }

    /**
     * A builder.
     */
    public static final class Builder extends Template.Builder<Template5, Builder> {

        /**
         * The header.
         */
        private String header;

        /**
         * The footer.
         */
        private TextItem footer;

        /**
         * The images.
         */
        private final List<ImageItem> images;

        /**
         * Creates a builder.
         */
        public Builder() {
            this.images = new ArrayList<>();
        }

        /**
         * Clears the images.
         * @return the builder
         */
        public Builder clearImages() {
            return withImages(null);
        }

        /**
         * Sets the footer.
         * @param footer the footer
         * @return the builder
         */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Sets the header.
         * @param header the header
         * @return the builder
         */
        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        /**
         * Adds an image to the images.
         * @param image the image
         * @return the builder
         */
        public Builder withImage(ImageItem image) {
            images.add(image);
            return this;
        }

        /**
         * Sets the images.
         * @param images the images
         * @return the builder
         */
        public Builder withImages(List<ImageItem> images) {
            // Replaces the images, and null leaves the list empty. Elements are copied in, so the
            // caller's list stays separate.
            this.images.clear();
            if (images != null) {
                this.images.addAll(images);
            } else {
                this.images.clear();
            }
            return this;
        }

        @Override
        public Template5 create() {
            return new Template5(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        @Override
        public void validate(Template5 template) throws ValidationException {
            // Only the images are required, while header and footer may be null. Every image is
            // checked for both large and small image paths.
            ValidationUtils.checkNotEmpty(template.images, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(template.images);
        }
    }

    public int getTemplateId() {
        return 5;
    }

}
