/*
 * Models a text-only template with id -7, made of a display string and a text footer, with no
 * images and no items. The nested Builder collects the text and footer, create transfers them into
 * a new template, and copy runs the copy constructor, which passes the footer through CopyUtils.
 * validate requires non-empty text and a non-null footer, read from the builder's own fields.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Jackson writes this class's name into the JSON so the template can be read back as TemplateG.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class TemplateG extends Template {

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
        // A type check first, then the superclass compares the shared state before text and footer
        // are checked.
        if (!(obj instanceof TemplateG) || !super.equals(obj)) return false;
        TemplateG that = (TemplateG) obj;
        // Null-safe: two null texts are equal, and one null against a value is not.
        if (this.text != null ? !this.text.equals(that.text) : that.text != null) return false;
        return this.footer != null ? this.footer.equals(that.footer) : that.footer == null;
    }

    @Override
    public TextItem getFooter() {return footer;}
    @Override
    public List<? extends ImageItem> getImages() {return null;}
    /**
     * Always zero, and getImages returns null, not an empty list, so callers must check for null.
     */
    @Override
    public int getItemCount() {return 0;}
    /** Returns the text value. */
    public String getText() {return text;}

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // With a superclass hash of 7 and both fields null, the result is 7*31*31 = 6727.
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Always false, since the template holds no removable items.
        return false;
    }

//--------------------------------------------------------------------+
//                          Constructor
//--------------------------------------------------------------------+

    /** Creates an empty template. */
    private TemplateG() {}

//--------------------------------------------------------------------+
//                          Copy Constructor
//--------------------------------------------------------------------+

    private TemplateG(Builder builder) {
        super(builder);
        // The builder's footer object is shared, not copied.
        this.text = builder.text;
        this.footer = builder.footer;
    }

    @Override
    public TemplateG copy() {return new TemplateG(this);}

    private TemplateG(TemplateG copy) {
        super(copy);
        this.text = copy.text;
        // Only the footer goes through CopyUtils; the text String is assigned directly.
        this.footer = CopyUtils.copy(copy.footer);
    }

//--------------------------------------------------------------------+
//                          Getters/Setters
//--------------------------------------------------------------------+

    @Override
    public int getTemplateId() {return -7;}

//--------------------------------------------------------------------+
//                          Builder
//--------------------------------------------------------------------+

    public static final class Builder extends Template.Builder<TemplateG, Builder> {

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
        public TemplateG create() {return new TemplateG(this);}

        @Override
        public void validate(TemplateG template)
                throws ValidationException {
            // Reads the builder's text and footer fields, not the template argument, so it checks
            // the values this builder holds right now.
            ValidationUtils.checkNotEmpty(text, "text");
            ValidationUtils.checkNotNull(footer, "footer");
        }

        @Override
        public Builder getBuilder() { return this; }
    }
}
