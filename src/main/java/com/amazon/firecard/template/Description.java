package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.Copyable;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A class to describe additional information about the item.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public interface Description extends Copyable {

  /**
   * Returns a {@link TextItem} which is the primary text of the description.
   */
  TextItem getPrimaryText();

  /**
   * Returns a {@link TextItem} which is the secondary text of the description.
   */
  TextItem getSecondaryText();

  /**
   * Returns a {@link TextItem} which is additional information of the description.
   */
  TextItem getTertiaryText();
}
