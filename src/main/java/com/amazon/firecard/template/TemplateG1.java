/*
 * Models a text-only template with id -701, made of a display string and a text footer, with no
 * images and no items. The nested Builder collects the text and footer, create transfers them into
 * a new template, and copy runs the copy constructor, which passes the footer through CopyUtils.
 * Its validate requires only non-empty text, so a null footer is accepted here, unlike TemplateG.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Jackson writes this class's name into the JSON so the template can be read back as TemplateG1.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class TemplateG1 extends Template {

//--------------------------------------------------------------------+
//                          Fields
//--------------------------------------------------------------------+

    private TextItem footer;
    private String text;

//--------------------------------------------------------------------+
//                          Overrides
//--------------------------------------------------------------------+

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Other types, including TemplateG with the same fields, are never equal to this one.
        if (!(obj instanceof TemplateG1) || !super.equals(obj)) return false;
        TemplateG1 that = (TemplateG1) obj;
        // Null-safe: two nulls are equal, and a null on one side only is not.
        if (this.text != null ? !this.text.equals(that.text) : that.text != null) return false;
        return this.footer != null ? this.footer.equals(that.footer) : that.footer == null;
    }

    @Override
    public TextItem getFooter() {return footer;}
    @Override
    public List<? extends ImageItem> getImages() {return null;}
    /**
     * Zero items, and getImages returns null, not an empty list.
     */
    @Override
    public int getItemCount() {return 0;}
    /** Returns the text value. */
    public String getText() {return text;}

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // With a superclass hash of 3 and both fields null, the result is 3*31*31 = 2883.
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Always false: no item list exists to remove from.
        return false;
    }

//--------------------------------------------------------------------+
//                          Constructor
//--------------------------------------------------------------------+

    /** Creates an empty template. */
    private TemplateG1() {}

//--------------------------------------------------------------------+
//                          Copy Constructor
//--------------------------------------------------------------------+

    private TemplateG1(Builder builder) {
        super(builder);
        this.text = builder.text;
        // The footer reference is taken straight from the builder and shared with it.
        this.footer = builder.footer;
    }

    @Override
    public TemplateG1 copy() {return new TemplateG1(this);}

    private TemplateG1(TemplateG1 copy) {
        super(copy);
        this.text = copy.text;
        // The footer goes through CopyUtils; the text String is assigned directly.
        this.footer = CopyUtils.copy(copy.footer);
    }

//--------------------------------------------------------------------+
//                          Getters/Setters
//--------------------------------------------------------------------+

    @Override
    public int getTemplateId() {return -701;}

//--------------------------------------------------------------------+
//                          Builder
//--------------------------------------------------------------------+

    public static final class Builder extends Template.Builder<TemplateG1, Builder> {

        private TextItem footer;
        private String text;

        /** Sets the display text for the template. */
        public Builder withText(String text) {
            this.text = text;
            return this;
        }

        /** Sets the footer for the template. */
        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        @Override
        public TemplateG1 create() {return new TemplateG1(this);}

        @Override
        public void validate(TemplateG1 template)
                throws ValidationException {
            // Checks this builder's own text field, not the template argument; the footer is not
            // checked.
            ValidationUtils.checkNotEmpty(text, "text");
        }

        @Override
        public Builder getBuilder() { return this; }
    }
}
