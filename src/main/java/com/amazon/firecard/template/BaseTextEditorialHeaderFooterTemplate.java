/*
 * Adds editorial text and a link to a header-and-footer template, and fills them either from a
 * builder or from another template of the same kind. Both constructors let the superclass fill the
 * inherited fields first, then take the string as it is and pass the link through CopyUtils.copy.
 * The equals and hashCode methods build on the superclass result, so two templates match only when
 * the inherited fields, the link and the text all agree.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.List;
import java.util.Objects;

/**
 * Base {@link Template} that contains a header, a footer, a link and editorial text.
 */
public abstract class BaseTextEditorialHeaderFooterTemplate<I extends Item>
        extends BaseHeaderFooterTemplate<I> implements TextEditorialDisplay {

    private TextItem link;

    private String editorialText;

    /**
     * The no-argument constructor leaves link and editorialText null.
     */
    public BaseTextEditorialHeaderFooterTemplate() {

    }

    public BaseTextEditorialHeaderFooterTemplate(Builder builder) {
        super(builder);
        editorialText = builder.editorialText;
        link = CopyUtils.copy(builder.link);
    }

    @Override
    public TextItem getLink() {
        return link;
    }

    @Override
    public String getEditorialText() {
        return editorialText;
    }

    /**
     * This copy constructor reads the text through the getter but reads the link from the field
     * directly, and both give the same stored value.
     */
    public BaseTextEditorialHeaderFooterTemplate(BaseTextEditorialHeaderFooterTemplate template) {
        super(template);
        editorialText = template.getEditorialText();
        link = CopyUtils.copy(template.link);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // This compares with getClass rather than instanceof, so an instance of one subclass never
        // equals an instance of another, even when every shared field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final BaseTextEditorialHeaderFooterTemplate that = (BaseTextEditorialHeaderFooterTemplate) o;
        return Objects.equals(link, that.link)
                && Objects.equals(editorialText, that.editorialText);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode() * 31;
        result = Objects.hashCode(link) + result;
        // Objects.hash wraps the text in a one-element array and gives 31 plus the text's hash, so
        // a null text adds 31 where the link step adds 0.
        return Objects.hash(editorialText) + result;
    }

    public static abstract class Builder<T extends BaseTextEditorialHeaderFooterTemplate,
            I extends Item, B extends Builder>
            extends BaseHeaderFooterTemplate.Builder<T, I, B> {

        /**
         * These fields are public so that subclass builders can assign them directly, as the
         * image-editorial builder's constructor does.
         */
        public TextItem link;

        public String editorialText;

        public Builder(
                final int type,
                final List<I> items,
                final TextItem title,
                final TextItem subtitle) {
            super(type, items, title, subtitle);
        }

        @SuppressWarnings("UnusedReturnValue")
        public B withLink(final TextItem link) {
            // The method returns getBuilder() rather than this, so a chained call keeps the
            // concrete builder type B.
            this.link = link;
            return getBuilder();
        }

        @SuppressWarnings("UnusedReturnValue")
        public B withEditorialText(final String editorialText) {
            this.editorialText = editorialText;
            return getBuilder();
        }
    }

}
