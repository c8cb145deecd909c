/*
 * Models a card made of a main image, a logo image, a description text, a link text with an
 * action, and an optional background image or color, built through its nested Builder. The Builder
 * turns two image locations into image items at construction, collects the optional background
 * settings, and its validate method checks the builder's own fields rather than the template
 * passed to it. Copies share item references with their source. The image list, the item count and
 * equality treat only the background image as optional.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A Template119 is defined by a main image, a logo image, a description, a link, and an optional
 * background color or image.
 *
 * <table class="striped" summary="Template119 UI Elements">
 *   <tbody>
 *     <tr>
 *       <th>Attribute</th>
 *       <th>Type</th>
 *       <th>Description</th>
 *       <th>Required</th>
 *       <th>Limitations</th>
 *     </tr>
 *     <tr>
 *       <td><code>mainImage</code></td>
 *       <td><code>ImageItem</code></td>
 *       <td>Main image of the template.</td>
 *       <td>required</td>
 *       <td>Must have a large image path.</td>
 *     </tr>
 *     <tr>
 *       <td><code>logoImage</code></td>
 *       <td><code>ImageItem</code></td>
 *       <td>Logo image of the template.</td>
 *       <td>required</td>
 *       <td>Must have a large image path.</td>
 *     </tr>
 *     <tr>
 *       <td><code>description</code></td>
 *       <td><code>TextItem</code></td>
 *       <td>Description text.</td>
 *       <td>required</td>
 *       <td>Text must not be empty.</td>
 *     </tr>
 *     <tr>
 *       <td><code>link</code></td>
 *       <td><code>TextItem</code></td>
 *       <td>Link text and its action.</td>
 *       <td>required</td>
 *       <td>Text must not be empty and a primary action is required.</td>
 *     </tr>
 *     <tr>
 *       <td><code>backgroundImage</code></td>
 *       <td><code>ImageItem</code></td>
 *       <td>Background of this template.</td>
 *       <td>optional</td>
 *       <td>Must have a large image path.</td>
 *     </tr>
 *     <tr>
 *       <td><code>backgroundColor</code></td>
 *       <td><code>int</code></td>
 *       <td>Background color of this template as an integer. Defaults to transparent.</td>
 *       <td>optional</td>
 *       <td></td>
 *     </tr>
 *   </tbody>
 * </table>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class Template119 extends Template {
    /**
     * Default for backgroundColor in both the template and its builder, so a color that is never
     * set stays 0.
     */
    private static final int TRANSPARENT = 0;

    private ImageItem mainImage;
    private ImageItem logoImage;
    private ImageItem backgroundImage;
    private int backgroundColor = TRANSPARENT;
    private TextItem description;
    private TextItem link;

    /**
     * Leaves backgroundColor at TRANSPARENT and every item field null.
     */
    private Template119() {
    }

    @Override
    public Template copy() {
        // Delegates to the copy constructor, so the result shares its item objects with this
        // template.
        return new Template119(this);
    }

    /**
     * Fields are assigned by reference, not cloned, so the copy and the source point at the same
     * item objects.
     */
    public Template119(Template119 template119) {
        super(template119);
        this.mainImage = template119.mainImage;
        this.logoImage = template119.logoImage;
        this.backgroundImage = template119.backgroundImage;
        this.backgroundColor = template119.backgroundColor;
        this.description = template119.description;
        this.link = template119.link;
    }

    /**
     * Copies the builder's fields as they stand; nothing is checked here.
     */
    private Template119(Builder builder) {
        super(builder);
        this.mainImage = builder.mainImage;
        this.logoImage = builder.logoImage;
        this.backgroundImage = builder.backgroundImage;
        this.backgroundColor = builder.backgroundColor;
        this.description = builder.description;
        this.link = builder.link;
    }

    @Override
    public int getTemplateId() {
        // Fixed identifier for this layout, returned whatever the content.
        return 119;
    }

    public ImageItem getMainImage() {
        return mainImage;
    }

    public ImageItem getLogoImage() {
        return logoImage;
    }

    public TextItem getDescription() {
        return description;
    }

    public TextItem getLink() {
        return link;
    }

    public ImageItem getBackgroundImage() {
        return backgroundImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public boolean removeItem(Item item) {
        // Always reports false and changes nothing, so no item can be removed from this template.
        return false;
    }

    @Override
    public List<? extends ImageItem> getImages() {
        // The fixed-size list from Arrays.asList is wrapped in an ArrayList so the optional
        // background can be appended; the order is main, logo, then background.
        List<ImageItem> images = new ArrayList<ImageItem>(Arrays.asList(mainImage, logoImage));
        if (backgroundImage != null) {
            images.add(backgroundImage);
        }
        return images;
    }

    @Override
    public int getItemCount() {
        // Counts only images, not the description or link, so the result is 2 without a background
        // image and 3 with one.
        return getImages().size();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Template119)) return false;
        if (!super.equals(o)) return false;
        Template119 template119 = (Template119) o;
        // The main image, logo, description and link are compared by calling equals on this side's
        // values, so those fields must be non-null here; the background image goes through the
        // null-safe Objects.equals.
        return mainImage.equals(template119.mainImage)
                && logoImage.equals(template119.logoImage)
                && Objects.equals(backgroundImage, template119.backgroundImage)
                && Objects.equals(backgroundColor, template119.backgroundColor)
                && description.equals(template119.description)
                && link.equals(template119.link);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares; Objects.hash tolerates a null
        // background image.
        return Objects.hash(mainImage, logoImage, backgroundImage, backgroundColor, description, link);
    }

    public static final class Builder extends Template.Builder<Template119, Builder> {

        /**
         * Attribute names used in validation messages; validate joins them into labels such as
         * "link text" and "link action".
         */
        private static final String ATTRIBUTE_MAIN_IMAGE = "main image";
        private static final String ATTRIBUTE_LOGO_IMAGE = "logo image";
        private static final String ATTRIBUTE_DESCRIPTION = "description";
        private static final String ATTRIBUTE_LINK = "link";
        private static final String ATTRIBUTE_ACTION = "action";
        /**
         * Content description given to both images that the constructor builds.
         */
        private static final String DEFAULT_IMAGE_CONTENT_DESCRIPTION = "image";

        private ImageItem mainImage;
        private ImageItem logoImage;
        private TextItem description;
        private TextItem link;
        private ImageItem backgroundImage;
        private int backgroundColor = TRANSPARENT;

        /**
         * Takes locations rather than items and builds both image items at once, so the declared
         * ValidationException can come from those builds; the description and link are stored as
         * given and are only checked in validate.
         */
        public Builder(ImageItem.Location mainImage, ImageItem.Location logoImage, TextItem description, TextItem link)
                throws ValidationException {

            this.mainImage = new ImageItem.Builder(mainImage, DEFAULT_IMAGE_CONTENT_DESCRIPTION).build();
            this.logoImage = new ImageItem.Builder(logoImage, DEFAULT_IMAGE_CONTENT_DESCRIPTION).build();
            this.description = description;
            this.link = link;
        }

        public Builder withBackgroundImage(ImageItem backgroundImage) {
            this.backgroundImage = backgroundImage;
            return getBuilder();
        }

        /**
         * Any int is accepted, with no range check.
         */
        public Builder withBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return getBuilder();
        }

        @Override
        public Template119 create() {
            return new Template119(this);
        }

        @Override
        public void validate(Template119 template119) throws ValidationException {
            // Each null check comes before the getText or getPrimaryAction call on that same item,
            // so a missing description or link is reported by name.
            ValidationUtils.checkNotNull(mainImage, ATTRIBUTE_MAIN_IMAGE);
            ValidationUtils.checkNotNull(logoImage, ATTRIBUTE_LOGO_IMAGE);
            ValidationUtils.checkNotNull(description, ATTRIBUTE_DESCRIPTION);
            ValidationUtils.checkNotEmpty(description.getText(), ATTRIBUTE_DESCRIPTION + " text");
            ValidationUtils.checkNotNull(link, ATTRIBUTE_LINK);
            ValidationUtils.checkNotEmpty(link.getText(), ATTRIBUTE_LINK + " text");
            ValidationUtils.checkNotNull(link.getPrimaryAction(), ATTRIBUTE_LINK + " " + ATTRIBUTE_ACTION);
            // The main image and logo always need a large image path, while the background image
            // is checked only when one was set.
            TemplateUtils.checkLargeImagePath(Arrays.asList(mainImage, logoImage));
            if (backgroundImage != null) {
                TemplateUtils.checkLargeImagePath(Collections.singletonList(backgroundImage));
            }
        }

        @Override
        public Builder getBuilder() {
            // Returns this builder as its own concrete type, so chained calls from the base
            // builder keep access to the methods declared here.
            return this;
        }
    }
}
