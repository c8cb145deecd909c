/*
 * Each method takes the version and image list and returns a builder for one layout: images alone,
 * with a header, or with header and footer.
 */
package com.amazon.firecard.template;

import java.util.List;

/**
 *  An abstract factory for developing image templates
 */
public interface ImageTemplateFactory {
    ImageHeaderFooterTemplate.Builder getImageHeaderFooterTemplate(int version,
            List<ImageItem> items, TextItem header, TextItem footer);

    ImageHeaderTemplate.Builder getImageHeaderTemplate(int version,
                                                       List<ImageItem> items, TextItem header);

    ImageTemplate.Builder getImageTemplate(int version, List<ImageItem> items);
}
