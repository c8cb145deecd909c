/*
 * Models a card template with id 9 that holds an optional header string, a list of descriptive
 * image items and an optional text footer. Its structure matches Template8, but its builder's
 * validate checks the items with TemplateUtils.checkLargeAndSmallImagePaths after requiring the
 * list to be non-empty. The nested Builder gathers the fields and create copies them into a new
 * template, while copy passes the footer and items through CopyUtils. equals and hashCode combine
 * the superclass state with all three fields.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @see TextItem
 * @see DescriptiveImageItem
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template9 extends Template {

//--------------------------------------------------------------------+
//                          Fields
//--------------------------------------------------------------------+

    private String header;
    /**
     * Returned by getImages and edited in place by removeItem; a null list gives an item count of
     * zero.
     */
    private List<DescriptiveImageItem> items;
    private TextItem footer;

//--------------------------------------------------------------------+
//                          Overrides
//--------------------------------------------------------------------+

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Rejects other types, including other Template subclasses, before the superclass compares
        // the shared fields.
        if (!(obj instanceof Template9) || !super.equals(obj)) return false;
        Template9 that = (Template9) obj;
        // Two nulls are equal; a null on one side only makes the templates differ.
        if (this.header != null ? !this.header.equals(that.header) : that.header != null) return false;
        if (this.items != null ? !this.items.equals(that.items) : that.items != null) return false;
        return this.footer != null ? this.footer.equals(that.footer) : that.footer == null;
    }

    @Override
    public TextItem getFooter() {return footer;}
    @Override
    public String getHeader() {return header;}
    @Override
    public List<DescriptiveImageItem> getImages() {return items;}
    @Override
    public int getItemCount() {return items != null ? items.size() : 0;}

    @Override
    public int hashCode() {
        // Each null field adds 0, so with a superclass hash of 5 and all fields null the result is
        // 5*31*31*31 = 148955.
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // True only for a DescriptiveImageItem that equals an entry in a non-null list; just the
        // first matching entry is removed.
        return item instanceof DescriptiveImageItem && items != null &&
            items.remove(item);
    }

//--------------------------------------------------------------------+
//                          Constructor
//--------------------------------------------------------------------+

    /** Creates an empty template. */
    private Template9() {}

//--------------------------------------------------------------------+
//                          Copy Constructor
//--------------------------------------------------------------------+

    private Template9(Builder builder) {
        super(builder);
        this.header = builder.header;
        // A copy of the builder's list is stored, so later builder edits do not reach
        // templates already created from it.
        this.items = new ArrayList<>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template9 copy() { return new Template9(this); }

    private Template9(Template9 copy) {
        super(copy);
        this.header = copy.header;
        // The header String is assigned directly; the list and the footer are passed through
        // CopyUtils.
        this.items = CopyUtils.copyList(copy.items);
        this.footer = CopyUtils.copy(copy.footer);
    }

//--------------------------------------------------------------------+
//                          Getters/Setters
//--------------------------------------------------------------------+

    @Override
    public int getTemplateId() { return 9; }

//--------------------------------------------------------------------+
//                          Builder
//--------------------------------------------------------------------+

    /** Builds a {@link Template9} object. */
    public static final class Builder extends Template.Builder<Template9, Builder> {
        private String header;
        /**
         * The one list this builder ever holds; withItems refills it in place, and each created
         * template takes its own copy.
         */
        private final List<DescriptiveImageItem> items = new ArrayList<>();
        private TextItem footer;

        /** Removes the current image items. */
        public Builder clearItems() {return withItems(null);}

        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        public Builder withItem(DescriptiveImageItem item) {
            this.items.add(item);
            return this;
        }

        public Builder withItems(List<DescriptiveImageItem> items) {
            // Replaces, not appends: earlier withItem calls are dropped, and null leaves the list
            // empty, which is what clearItems uses.
            this.items.clear();
            if(items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public Template9 create() {
            return new Template9(this);
        }

        @Override
        public void validate(Template9 template)
                throws ValidationException {
            ValidationUtils.checkNotEmpty(template.items, "items");
            // Unlike template 8, this checks both large and small image paths on each item.
            TemplateUtils.checkLargeAndSmallImagePaths(template.items);
        }

        @Override
        public Builder getBuilder() { return this; }
    }
}
