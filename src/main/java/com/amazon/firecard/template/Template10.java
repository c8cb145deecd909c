/*
 * Defines template 10, a card of an optional plain-string header, an optional footer text item and
 * a required non-empty list of descriptive image items. The nested Builder collects these, create
 * copies them into a new template, and validate requires at least one item before handing the
 * items to TemplateUtils for image path checks. The items double as the template's images, so
 * getImages, getItemCount and removeItem all work on the same list, and the inherited background
 * path lookups read its first element.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A Template10 is defined by a header, footer, and array of descriptive images.
 * <blockquote>
 *  <table class="striped" style="width:90%;">
 *   <tbody>
 *     <tr>
 *       <th colspan="2" style="background-color:#e3e3e3; width:100%;">UI Elements</th>
 *     </tr>
 *     <tr>
 *       <td><code>"header"</code></td>
 *       <td><i>optional</i>&nbsp; </td>
 *       <td></td>
 *       <td>Produces header text.</td>
 *     </tr>
 *     <tr>
 *       <td><code>"footer"</code></td>
 *       <td><i>optional</i>&nbsp; </td>
 *       <td></td>
 *       <td>Produces footer text.</td>
 *     </tr>
 *     <tr>
 *       <td><code>"items"</code></td>
 *       <td>required</td>
 *       <td></td>
 *       <td>The descriptive image items; at least one is required.</td>
 *     </tr>
 *   </tbody>
 *  </table>
 * </blockquote>
 * <p>
 * <table class="striped" summary="ImageBuilder Attributes">
 *  <table class="striped" style="width:90%;">
 *   <tbody>
 *     <tr>
 *       <th colspan="4" style="background-color:#e3e3e3; width:100%;">ImageBuilder Attributes</th>
 *     </tr>
 *   <tr>
 *     <td><code>Image path</code></td>
 *     <td>required</td>
 *     <td></td>
 *     <td>Image URL or local resource id</td>
 *   </tr>
 *   <tr>
 *     <td><code>Alternative text</code></td>
 *     <td>optional</td>
 *     <td></td>
 *     <td>Text to be read by a screen-reader for the visually impaired
 *         upon focus of this image</td>
 *   </tr>
 *  </tbody>
 * </table>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template10 extends Template {
    private String header;
    /**
     * Also returned by getImages; built templates always get a fresh list copied from the builder.
     */
    private List<DescriptiveImageItem> items;
    private TextItem footer;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Template10)) return false;
        if (!super.equals(o)) return false;
        Template10 template10 = (Template10) o;

        // After the base class check, equality covers header, items and footer, and hashCode mixes
        // the same three fields in the same order.
        if (header != null ? !header.equals(template10.header) : template10.header != null)
            return false;
        if (items != null ? !items.equals(template10.items) : template10.items != null)
            return false;
        return footer != null ? footer.equals(template10.footer) : template10.footer == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (items != null ? items.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        return result;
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
    public List<DescriptiveImageItem> getImages() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean removeItem(Item item) {
        if (item instanceof DescriptiveImageItem) {
            // Removes only descriptive image items, one equal occurrence at most, and reports
            // whether the list changed.
            if (items != null && items.remove(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty constructor for Jackson deserialization only
     */
    private Template10() {
    }

    private Template10(Builder builder) {
        super(builder);
        this.header = builder.header;
        // A fresh list, so items added to the builder afterwards never reach this template.
        this.items = new ArrayList<DescriptiveImageItem>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template10 copy() {
        return new Template10(this);
    }

    private Template10(Template10 template10) {
        super(template10);
        // Strings are immutable, so sharing the header is enough; footer and items go through
        // CopyUtils.
        this.header = template10.header;
        this.footer = CopyUtils.copy(template10.footer);
        this.items = CopyUtils.copyList(template10.items);
    }

    @Override
    public int getTemplateId() {
        return 10;
    }

    public static final class Builder extends Template.Builder<Template10, Builder> {
        private String header;
        private final List<DescriptiveImageItem> items;
        private TextItem footer;

        public Builder() {
            this.items = new ArrayList<DescriptiveImageItem>();
        }

        public Builder withHeader(String header) {
            this.header = header;

            return this;
        }

        /**
         * Appends, unlike withItems which replaces the whole list; nulls and duplicates are
         * accepted here.
         */
        public Builder withItem(DescriptiveImageItem item) {
            items.add(item);

            return this;
        }

        public Builder withItems(List<DescriptiveImageItem> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }

            return this;
        }

        public Builder clearItems() {
            // Null empties the list because withItems clears first and then skips adding.
            return withItems(null);
        }

        public Builder withFooter(TextItem footer) {
            this.footer = footer;

            return this;
        }

        @Override
        public Template10 create() {
            return new Template10(this);
        }

        @Override
        public void validate(Template10 template10) throws ValidationException {
            // The emptiness check runs first, so a template with no items fails there before any
            // image path is inspected.
            ValidationUtils.checkNotEmpty(template10.items, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(template10.items);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
