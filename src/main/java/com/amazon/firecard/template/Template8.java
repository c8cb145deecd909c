/*
 * Models a card template with id 8 that holds an optional header string, a list of descriptive
 * image items and an optional text footer. A template is made in one of two ways: the nested
 * Builder's create copies the builder's fields into a new instance, or copy runs the private copy
 * constructor. The builder's validate takes a created template and requires a non-empty item list
 * whose entries pass TemplateUtils.checkLargeImagePath. equals and hashCode combine the superclass
 * state with header, items and footer, so two templates match only when all of these match.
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
public final class Template8 extends Template {

//--------------------------------------------------------------------+
//                          Fields
//--------------------------------------------------------------------+

    private String header;
    /**
     * Holds the images that getImages returns and that removeItem edits in place; getItemCount
     * counts a null list as zero items.
     */
    private List<DescriptiveImageItem> items;
    private TextItem footer;

//--------------------------------------------------------------------+
//                          Overrides
//--------------------------------------------------------------------+

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The type is checked first, so a different Template subclass with the same fields is
        // never equal, and the shared fields are then compared by the superclass.
        if (!(obj instanceof Template8) || !super.equals(obj)) return false;
        Template8 that = (Template8) obj;
        // Null-safe comparison: two nulls count as equal, and a null on only one side makes the
        // templates differ.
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
        // Hashes the same fields equals compares, with each null mapped to 0; for example, a
        // superclass hash of 7 with all three fields null gives 7*31*31*31 = 208537.
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // Returns true only when the argument is a DescriptiveImageItem and the list held an equal
        // entry; List.remove drops just the first match, and items of other types are never
        // removed.
        return item instanceof DescriptiveImageItem && items != null &&
            items.remove(item);
    }

//--------------------------------------------------------------------+
//                          Constructor
//--------------------------------------------------------------------+

    /** Creates an empty template. */
    private Template8() {}

//--------------------------------------------------------------------+
//                          Copy Constructor
//--------------------------------------------------------------------+

    private Template8(Builder builder) {
        super(builder);
        this.header = builder.header;
        // The template keeps its own copy of the builder's list, so items later added to this
        // builder do not show up in templates it already created.
        this.items = new ArrayList<>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template8 copy() { return new Template8(this); }

    private Template8(Template8 copy) {
        super(copy);
        this.header = copy.header;
        // The footer and the item list go through CopyUtils, while the header String is assigned
        // directly.
        this.footer = CopyUtils.copy(copy.footer);
        this.items = CopyUtils.copyList(copy.items);
    }

//--------------------------------------------------------------------+
//                          Getters/Setters
//--------------------------------------------------------------------+

    @Override
    public int getTemplateId() { return 8; }

//--------------------------------------------------------------------+
//                          Builder
//--------------------------------------------------------------------+

    /** Builds a {@link Template8} object. */
    public static final class Builder extends Template.Builder<Template8, Builder> {
        private String header;
        /**
         * Final, so the builder always owns this one list; withItems and clearItems empty and
         * refill it instead of replacing it, and the template constructor copies it.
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
            // Clearing first makes this a replace, not an append: withItem(a).withItems([b, c])
            // leaves [b, c], and a null argument leaves the list empty, which is how clearItems
            // works.
            this.items.clear();
            if(items != null) {
                this.items.addAll(items);
            }
            return this;
        }

        @Override
        public Template8 create() {
            return new Template8(this);
        }

        @Override
        public void validate(Template8 template)
                throws ValidationException {
            // An empty item list fails here before any image path is checked.
            ValidationUtils.checkNotEmpty(template.items, "items");
            TemplateUtils.checkLargeImagePath(template.items);
        }

        @Override
        public Builder getBuilder() { return this; }
    }
}
