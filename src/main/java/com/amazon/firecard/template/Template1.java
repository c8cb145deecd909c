/*
 * Defines template 1, a card of a header, an optional footer text item and a required non-empty
 * list of images. The header is stored twice, as the first line in a plain string and as the full
 * text item, and the anonymous compatHeader reads both fields to give one collapsed text item that
 * equals, hashCode, getHeader and getHeaderLines all use. The nested Builder gathers header,
 * footer and images, create builds the template from them, and validate rejects an empty image
 * list before passing the images to TemplateUtils for path checks.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A Template1 is defined by a header, footer, and array of images.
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
 *       <td><code>Template Images</code></td>
 *       <td>required</td>
 *       <td></td>
 *       <td>The image or images in the Template.</td>
 *     </tr>
 *     <tr>
 *       <td><code>"footer"</code></td>
 *       <td><i>optional</i>&nbsp; </td>
 *       <td></td>
 *       <td>Produces footer text.</td>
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
 *
 * <table class="striped" summary="Template1.Builder Attributes">
 *  <table class="striped" style="width:90%;">
 *   <tbody>
 *   <tr>
 *     <th colspan="4" style="background-color:#e3e3e3; width:100%;">Template1.Builder Attributes</th>
 *   </tr>
 *   <tr>
 *       <td><code>Images</code></td>
 *       <td>required</td>
 *       <td></td>
 *       <td>At least one image is required</td>
 *   </tr>
 *   <tr>
 *     <td><code>Footer</code></td>
 *     <td>optional</td>
 *     <td></td>
 *     <td></td>
 *   </tr>
 *   <tr>
 *     <td><code>Header</code></td>
 *     <td>optional</td>
 *     <td></td>
 *     <td></td>
 *   </tr>
 *  </tbody>
 * </table>
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.CLASS)
public final class Template1 extends Template {

    /**
     * Excluded from JSON; it holds no data of its own and reads the outer header fields on every
     * call, so it reflects whatever values those fields hold at that moment.
     */
    @JsonIgnore
    private final CompatibilityTextItem compatHeader = new CompatibilityTextItem() {
        @Override
        public String getDeserializedString() {
            return Template1.this.header;
        }

        @Override
        public TextItem getDeserializedTextItem() {
            return Template1.this.extendedHeader;
        }
    };
    /**
     * First line of the header only; extendedHeader keeps every line.
     */
    private String header;
    private TextItem extendedHeader;
    private TextItem footer;
    private List<ImageItem> images;


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Template1)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        Template1 template1 = (Template1) o;

        // Headers are compared through the collapsed item rather than the raw fields, and hashCode
        // uses the same value, keeping the two consistent.
        TextItem header = compatHeader.getCollapsedTextItem();
        TextItem otherHeader = template1.compatHeader.getCollapsedTextItem();

        return !(footer != null ? !footer.equals(template1.footer) : template1.footer != null)
                && !(header != null ? !header.equals(otherHeader) : otherHeader != null)
                && !(images != null ? !images.equals(template1.images) : template1.images != null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        TextItem header = compatHeader.getCollapsedTextItem();
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + (footer != null ? footer.hashCode() : 0);
        result = 31 * result + (images != null ? images.hashCode() : 0);
        return result;
    }

    @Override
    public TextItem getFooter() {
        return footer;
    }

    @Override
    @Deprecated
    public String getHeader() {
        TextItem res = compatHeader.getCollapsedTextItem();

        // Returns only the top line of a multi-line header; null when there is no header or it has
        // no lines.
        return res != null && !res.lines().isEmpty() ? res.lines().get(0) : null;
    }

    public TextItem getHeaderLines() {
        return compatHeader.getCollapsedTextItem();
    }

    @Override
    public List<ImageItem> getImages() {
        return images;
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public boolean removeItem(Item item) {
        if (item instanceof ImageItem) {
            // List.remove matches by equals and drops one occurrence; non-image items or a null
            // list leave the template unchanged and return false.
            if (images != null && images.remove(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty constructor for Jackson deserialization only
     */
    private Template1() {
    }

    private Template1(Builder builder) {
        super(builder);
        // For a builder header with lines "A" and "B", header becomes "A" and extendedHeader keeps
        // both lines; a null or line-less header item leaves header null.
        this.header = builder.header != null && !builder.header.lines().isEmpty() ? builder.header.lines().get(0) : null;
        this.extendedHeader = builder.header;
        this.footer = builder.footer;
        // Copies the builder's list so later builder calls do not change this template.
        this.images = new ArrayList<ImageItem>(builder.images);
    }

    @Override
    public Template1 copy() {
        return new Template1(this);
    }

    public Template1(Template1 template1) {
        super(template1);
        this.header = template1.header;
        // The header string is shared as is, while the text items and image list go through
        // CopyUtils.
        this.extendedHeader = CopyUtils.copy(template1.extendedHeader);
        this.footer = CopyUtils.copy(template1.footer);
        this.images = CopyUtils.copyList(template1.images);
    }

    @Override
    public int getTemplateId() {
        return 1;
    }

    public final static class Builder extends Template.Builder<Template1, Builder> {

        /**
         * Written by both withHeader and withHeaderLines, so whichever is called last wins.
         */
        private TextItem header;
        private TextItem footer;
        private final List<ImageItem> images;

        public Builder() {
            this.images = new ArrayList<ImageItem>();
        }

        public Builder withFooter(TextItem footer) {
            this.footer = footer;
            return this;
        }

        /**
         * Sets a single-line header; an invalid header is dropped.
         */
        public Builder withHeader(String header) {
            try {
                this.header = new TextItem.Builder(header).build();
            } catch (ValidationException e) {
                this.header = null;
            }

            return this;
        }

        public Builder withHeaderLines(TextItem headerLines) {
            this.header = headerLines;

            return this;
        }

        public Builder withImages(List<ImageItem> images) {
            // Replaces any earlier images; a null argument leaves the list empty, which validate
            // later rejects.
            this.images.clear();
            if (images != null) {
                this.images.addAll(images);
            }

            return getBuilder();
        }

        @Override
        public Template1 create() {
            return new Template1(this);
        }

        @Override
        public void validate(Template1 template1) throws ValidationException {
            // The emptiness check runs first, so the path check only ever sees a non-empty image
            // list.
            ValidationUtils.checkNotEmpty(template1.images, "images");
            TemplateUtils.checkLargeAndSmallImagePaths(template1.images);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}
