/*
 * Extends the editorial header-and-footer template with an editorial image and a nullable
 * background colour, and exposes them through EditorialDisplay. Values flow from the builder, or
 * from another template, through the superclass constructor first, and then into the two new
 * fields. The image goes through CopyUtils.copy, while the Integer colour is stored as given.
 * equals and hashCode chain to the superclass, so every inherited field, including the link and
 * the text, takes part.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;
import java.util.Objects;

/**
 * An implementation for {@link Template} that contains an editorial image and background color
 * in addition to a header, a link, editorial text and a footer.
 * This adds onto the {@link BaseTextEditorialHeaderFooterTemplate}.
 */
public abstract class BaseTextualImageEditorialHeaderFooterTemplate<I extends Item>
        extends BaseTextEditorialHeaderFooterTemplate<I> implements EditorialDisplay {

    private ImageItem editorialImage;

    /**
     * The colour is a boxed Integer, so null can stand for "no colour", and that null passes
     * unchanged through the constructors, equals and hashCode.
     */
    private Integer editorialBackgroundColor;

    public BaseTextualImageEditorialHeaderFooterTemplate() {

    }

    /**
     * The superclass constructor sets link and editorialText from the same builder before the
     * image and colour are set.
     */
    public BaseTextualImageEditorialHeaderFooterTemplate(Builder builder) {
        super(builder);
        editorialImage = CopyUtils.copy(builder.editorialImage);
        editorialBackgroundColor = builder.editorialBackgroundColor;
    }

    public BaseTextualImageEditorialHeaderFooterTemplate(BaseTextualImageEditorialHeaderFooterTemplate template) {
        super(template);
        // The image is read through getEditorialItem(), which returns editorialImage, so this
        // matches copying the field.
        editorialImage = CopyUtils.copy(template.getEditorialItem());
        editorialBackgroundColor = template.getBackgroundColor();
    }

    @Override
    public Integer getBackgroundColor() {
        // This getter returns editorialBackgroundColor, whether it was set through
        // withBackgroundColor or copied from another template.
        return editorialBackgroundColor;
    }

    @Override
    public ImageItem getEditorialItem() {
        return editorialImage;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Objects of differing runtime classes never compare equal, even when both extend this
        // base.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final BaseTextualImageEditorialHeaderFooterTemplate that = (BaseTextualImageEditorialHeaderFooterTemplate) o;
        return Objects.equals(editorialImage, that.editorialImage)
                && Objects.equals(editorialBackgroundColor, that.editorialBackgroundColor);
    }

    @Override
    public int hashCode() {
        // With a null image and a null colour, this adds 0 for the image and 31 for the colour on
        // top of the superclass hash times 31.
        int result = super.hashCode() * 31;
        result = Objects.hashCode(editorialImage) + result;
        return Objects.hash(editorialBackgroundColor) + result;
    }

    public static abstract class Builder<T extends BaseTextualImageEditorialHeaderFooterTemplate,
            I extends Item, B extends Builder>
            extends BaseTextEditorialHeaderFooterTemplate.Builder<T, I, B> {

        public ImageItem editorialImage;

        public Integer editorialBackgroundColor;

        /**
         * Unlike the parent builder, this constructor takes the editorial text and link up front
         * and assigns them to the inherited public fields, so they are set before any with-method
         * is called.
         */
        public Builder(final int type,
                final List<I> items,
                final TextItem title,
                final TextItem subtitle,
                final String editorialText,
                final TextItem link) {
            super(type, items, title, subtitle);
            this.editorialText = editorialText;
            this.link = link;
        }

        @SuppressWarnings("UnusedReturnValue")
        public B withEditorialImage(final ImageItem editorialImage) {
            this.editorialImage = editorialImage;
            return getBuilder();
        }

        @SuppressWarnings("UnusedReturnValue")
        public B withBackgroundColor(final Integer backgroundColor) {
            // The parameter is named backgroundColor, but the value is stored in
            // editorialBackgroundColor, which getBackgroundColor() later returns.
            this.editorialBackgroundColor = backgroundColor;
            return getBuilder();
        }
    }
}
