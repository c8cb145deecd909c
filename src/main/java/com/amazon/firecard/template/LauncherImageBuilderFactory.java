/*
 * Supplies builders for image templates: a plain image list, an image list with header, one with
 * header and footer, and two header-with-tail-action kinds, one of which holds branded image
 * items. Each builder's validate first checks that items, header and footer are present and
 * non-empty, in that order. It then calls a static per-kind check that limits the template id and
 * runs whichever TemplateUtils image checks that id calls for. The factory methods only construct
 * builders, and only for the plain, header and header-footer kinds.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

public class LauncherImageBuilderFactory implements ImageTemplateFactory {
    /**
     * Builder for branded items with a header. Both the branding check and the tail-action id
     * check validate it.
     */
    public static class BrandedHeaderTailActionTemplateBuilder extends BrandedHeaderTailActionTemplate.Builder<BrandedHeaderTailActionTemplate, BrandedHeaderTailActionTemplateBuilder> {
        public BrandedHeaderTailActionTemplateBuilder(int templateId, List<BrandedImageItem> items, TextItem headerLines) {
            super(templateId, items, headerLines);
        }

        @Override
        public BrandedHeaderTailActionTemplate create() {
            return new BrandedHeaderTailActionTemplate(this);
        }

        @Override
        public void validate(final BrandedHeaderTailActionTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            // The branding check passes only id 102, and the tail-action check passes 97, 102 and
            // 104, so together only 102 gets through. For example, id 97 is rejected here before
            // the tail-action check runs.
            LauncherImageBuilderFactory.validateBrandingSize(template, 1);
            LauncherImageBuilderFactory.validateHeaderTailActionTemplate(template);
        }

        @Override
        public BrandedHeaderTailActionTemplateBuilder getBuilder() {
            return this;
        }

    }

    /**
     * Builder for plain image items with a header; ids 97, 102 and 104 pass.
     */
    public static class HeaderTailActionTemplateBuilder extends HeaderTailActionTemplate.Builder<HeaderTailActionTemplate, HeaderTailActionTemplateBuilder> {
        public HeaderTailActionTemplateBuilder(int templateId, List<ImageItem> items, TextItem headerLines) {
            super(templateId, items, headerLines);
        }

        @Override
        public HeaderTailActionTemplate create() {
            return new HeaderTailActionTemplate(this);
        }

        @Override
        public void validate(final HeaderTailActionTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            // The header's presence is checked before lines() is read from it, so a missing header
            // is reported under "header" rather than reaching that call.
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            LauncherImageBuilderFactory.validateHeaderTailActionTemplate(template);
        }

        @Override
        public HeaderTailActionTemplateBuilder getBuilder() {
            return this;
        }

    }

    /**
     * Builder that needs non-empty items, a header with lines and a footer with lines before the
     * id-based image check runs.
     */
    public static class HeaderFooterTemplateBuilder extends ImageHeaderFooterTemplate.Builder<ImageHeaderFooterTemplate, HeaderFooterTemplateBuilder> {
        public HeaderFooterTemplateBuilder(int templateId, final List<ImageItem> items, final TextItem headerLines, final TextItem footer) {
            super(templateId, items, headerLines, footer);
        }

        @Override
        public ImageHeaderFooterTemplate create() {
            return new ImageHeaderFooterTemplate(this);
        }

        @Override
        public void validate(final ImageHeaderFooterTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            ValidationUtils.checkNotNull(template.getFooter(), "footer");
            ValidationUtils.checkNotEmpty(template.getFooter().lines(), "footer lines");
            LauncherImageBuilderFactory.validateHeaderFooterTemplate(template);
        }

        @Override
        public HeaderFooterTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder that needs non-empty items and a header with at least one line before
     * validateHeaderTemplate runs.
     */
    public static class HeaderTemplateBuilder extends ImageHeaderTemplate.Builder<ImageHeaderTemplate, HeaderTemplateBuilder> {
        public HeaderTemplateBuilder(int templateId, final List<ImageItem> items, final TextItem headerLines) {
            super(templateId, items, headerLines);
        }

        @Override
        public ImageHeaderTemplate create() {
            return new ImageHeaderTemplate(this);
        }

        @Override
        public void validate(final ImageHeaderTemplate template) throws ValidationException {
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            ValidationUtils.checkNotNull(template.getHeaderLines(), "header");
            ValidationUtils.checkNotEmpty(template.getHeaderLines().lines(), "header lines");
            LauncherImageBuilderFactory.validateHeaderTemplate(template);
        }

        @Override
        public HeaderTemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * Builder for a bare image list. Apart from the id check, only the items must be non-empty.
     */
    public static class TemplateBuilder extends ImageTemplate.Builder<ImageTemplate, TemplateBuilder> {
        public TemplateBuilder(int templateId, List<ImageItem> imageItems) {
            super(templateId, imageItems);
        }

        @Override
        public ImageTemplate create() {
            return new ImageTemplate(this);
        }

        @Override
        public void validate(final ImageTemplate template) throws ValidationException {
            // The emptiness check runs before validateTemplate passes the items to
            // checkLargeImagePath.
            ValidationUtils.checkNotEmpty(template.getItems(), "Items");
            LauncherImageBuilderFactory.validateTemplate(template);
        }

        @Override
        public TemplateBuilder getBuilder() {
            return this;
        }
    }

    /**
     * size is the branding size handed to TemplateUtils.checkBrandingSize, and the one caller
     * passes 1. Any id other than 102 throws before the items are looked at.
     */
    private static void validateBrandingSize(BrandedHeaderTailActionTemplate template, int size) throws ValidationException {
        if (template.getTemplateId() == 102) {
            TemplateUtils.checkBrandingSize(template.getItems(), size);
        } else {
            throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                    "compatible with LauncherImageBuilderFactory");
        }
    }

    /**
     * Picks the image check by id. The first group needs both large and small image paths, 24
     * needs a large image path plus aspect ratio hints, and the last group needs only a large
     * image path. An id in no group, e.g. 2, throws.
     */
    private static void validateHeaderFooterTemplate(final ImageHeaderFooterTemplate template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 32:
            case 44:
            case 70:
            case 73:
                TemplateUtils.checkLargeAndSmallImagePaths(template.getItems());
                break;
            case 24:
                TemplateUtils.checkLargeImagePath(template.getItems());
                TemplateUtils.checkAspectRatioHints(template.getItems());
                break;
            case 6:
            case 28:
            case 30:
            case 48:
            case 72:
            case 75:
            case 76:
            case 77:
            case 78:
            case 94:
            case 132:
            case 771:
                TemplateUtils.checkLargeImagePath(template.getItems());
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                        "compatible with LauncherImageBuilderFactory");
        }
    }

    /**
     * Takes BaseHeaderTemplate so that the branded and plain tail-action builders can share it.
     * All three accepted ids get the same large image path check.
     */
    private static void validateHeaderTailActionTemplate(BaseHeaderTemplate template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 97:
            case 102:
            case 104:
                TemplateUtils.checkLargeImagePath(template.getItems());
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                        "compatible with LauncherImageBuilderFactory");
        }
    }

    /**
     * Every accepted id gets the same large image path check. Ids 48, 75 to 78, 94 and 132 are
     * accepted both here and by the header-footer check, while 27, for example, passes only here
     * and 1 only there.
     */
    private static void validateHeaderTemplate(final ImageHeaderTemplate template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 27:
            case 29:
            case 48:
            case 75:
            case 76:
            case 77:
            case 78:
            case 94:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 130:
            case 131:
            case 132:
                TemplateUtils.checkLargeImagePath(template.getItems());
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                        "compatible with LauncherImageBuilderFactory");
        }
    }

    /**
     * Accepts only 26 and 38, then checks large image paths. Here the image check sits after the
     * switch rather than inside a case, since both ids need the same check.
     */
    private static void validateTemplate(final ImageTemplate template) throws ValidationException {
        switch (template.getTemplateId()) {
            case 26:
            case 38:
                break;
            default:
                throw new ValidationException("template id (" + template.getTemplateId() + ") is not " +
                        "compatible with LauncherImageBuilderFactory");
        }
        TemplateUtils.checkLargeImagePath(template.getItems());
    }

    /**
     * The factory methods only build; all checks wait until validate runs.
     */
    @Override
    public TemplateBuilder getImageTemplate(int templateId, List<ImageItem> items) {
        return new TemplateBuilder(templateId, items);
    }

    @Override
    public HeaderTemplateBuilder getImageHeaderTemplate(int templateId, final List<ImageItem> items, final TextItem headerLines) {
        return new HeaderTemplateBuilder(templateId, items, headerLines);
    }

    @Override
    public HeaderFooterTemplateBuilder getImageHeaderFooterTemplate(int templateId, final List<ImageItem> items,
                                                                    final TextItem headerLines, final TextItem footer) {
        return new HeaderFooterTemplateBuilder(templateId, items, headerLines, footer);
    }
}
