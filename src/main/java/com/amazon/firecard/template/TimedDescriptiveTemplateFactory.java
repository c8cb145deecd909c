/*
 * Declares a source of builders for timed descriptive header and footer templates, built from a
 * version, timed images and header and footer text.
 */
package com.amazon.firecard.template;

import java.util.List;

public interface TimedDescriptiveTemplateFactory {
    TimedDescriptiveHeaderFooterTemplate.Builder getTimedDescriptiveHeaderFooterTemplate(
            int version,
            List<TimedDescriptiveImageItem> images,
            TextItem header,
            TextItem footer);
}
