/*
 * Returns a PlayBackDescriptiveTemplate builder for a content version and item list.
 * Implementations choose the concrete builder and template subtype.
 */
package com.amazon.firecard.template;

import java.util.List;

public interface PlayBackDescriptiveTemplateFactory {

  PlayBackDescriptiveTemplate.Builder<? extends PlayBackDescriptiveTemplate, ? extends PlayBackDescriptiveTemplate.Builder> getPlayBackDescriptiveTemplate(
      int contentVersion,
      List<PlayBackDescriptiveImageItem> descriptiveImageItems);
}
