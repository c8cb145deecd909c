/*
 * Defines template 11, which carries the same data as template 10: an optional header string, an
 * optional footer text item and a required non-empty list of descriptive image items that also
 * serve as its images. The nested Builder appends or replaces items, create copies the builder's
 * list into a new template, and validate requires a non-empty list before passing it to
 * TemplateUtils for image path checks. Returning 11 from getTemplateId is what tells it apart from
 * template 10.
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
 * A Template11 is defined by a header, footer and an array of descriptive images.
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
 * <table class="striped" style="width:90%;">
 * <tbody>
 * <tr>
 * <th colspan="4" style="background-color:#e3e3e3; width:100%;">ImageBuilder Attributes</th>
 * </tr>
 * <tr>
 * <td><code>Image path</code></td>
 * <td>required</td>
 * <td></td>
 * <td>Image URL or local resource id</td>
 * </tr>
 * <tr>
 * <td><code>Alternative text</code></td>
 * <td>required</td>
 * <td></td>
 * <td>Text to be read by a screen-reader for the visually impaired
 * upon focus of this image</td>
 * </tr>
 * </tbody>
 * </table>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template11 extends Template {
    private String header;
    private List<DescriptiveImageItem> items;
    private TextItem footer;

    /**
     * Leaves every field null, including the inherited extras, so getItemCount reports 0 and
     * getExtras an empty map until fields are filled.
     */
    private Template11() {
    }

    private Template11(Builder builder) {
        super(builder);
        this.header = builder.header;
        // Copies the builder's list so later withItem calls do not alter this template.
        this.items = new ArrayList<DescriptiveImageItem>(builder.items);
        this.footer = builder.footer;
    }

    @Override
    public Template11 copy() {
        return new Template11(this);
    }

    private Template11(Template11 template11) {
        super(template11);
        // The header string is shared; footer and items go through CopyUtils.
        this.header = template11.header;
        this.footer = CopyUtils.copy(template11.footer);
        this.items = CopyUtils.copyList(template11.items);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Template11)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        Template11 template11 = (Template11) o;
        // Each field is compared null-safely, and two nulls count as equal.
        if (header != null ? !header.equals(template11.header) : template11.header != null) {
            return false;
        }
        if (items != null ? !items.equals(template11.items) : template11.items != null) {
            return false;
        }
        return footer != null ? footer.equals(template11.footer) : template11.footer == null;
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
    public int getTemplateId() {
        return 11;
    }

    @Override
    public int hashCode() {
        // Gives the same result as the usual multiply-by-31 fold over header, items and footer:
        // with a base hash of 1 and field hashes 2, 3 and 4 it is ((1*31+2)*31+3)*31+4 = 31810.
        int hashCode = super.hashCode() * 31;
        String str = this.header;
        int hashCode2 = (hashCode + (str != null ? str.hashCode() : 0)) * 31;
        List<DescriptiveImageItem> list = this.items;
        int hashCode3 = (hashCode2 + (list != null ? list.hashCode() : 0)) * 31;
        TextItem textItem = this.footer;
        return hashCode3 + (textItem != null ? textItem.hashCode() : 0);
    }

    @Override
    public boolean removeItem(Item item) {
        if (item instanceof DescriptiveImageItem) {
            List<DescriptiveImageItem> list = this.items;
            // A null list or no equal element gives false; otherwise one equal element is removed.
            if (list == null || !list.remove(item)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static final class Builder extends Template.Builder<Template11, Builder> {
        private String header;
        /**
         * Final, so it is never null; withItems clears and refills it in place.
         */
        private final List<DescriptiveImageItem> items = new ArrayList();
        private TextItem footer;

        @Override
        public Template11 create() {
            return new Template11(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        public Builder clearItems() {
            // The cast picks the List overload, and null empties the list.
            return withItems((List<DescriptiveImageItem>) null);
        }

        public Builder withFooter(TextItem textItem) {
            this.footer = textItem;
            return this;
        }

        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        public Builder withItem(DescriptiveImageItem descriptiveImageItem) {
            // Appends with no check for null or duplicate items.
            this.items.add(descriptiveImageItem);
            return this;
        }

        public Builder withItems(List<DescriptiveImageItem> list) {
            this.items.clear();
            if (list != null) {
                this.items.addAll(list);
            }
            return this;
        }

        @Override
        public void validate(Template11 template11) throws ValidationException {
            // Emptiness is checked first, so the path check only sees a non-empty list.
            ValidationUtils.checkNotEmpty(template11.items, "items");
            TemplateUtils.checkLargeAndSmallImagePaths(template11.items);
        }
    }
}
