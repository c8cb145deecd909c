/*
 * A template whose content is an ordered list of TextItems. The abstract Builder gathers those
 * items. Both the builder constructor and the copy constructor pass the list through
 * CopyUtils.copyList. The template reports no images and refuses every removal.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A template made of {@link TextItem}s.
 */
public class MultiTextTemplate extends BaseTemplate {
  private List<TextItem> textItems;

  private MultiTextTemplate() {
  }

  @Override
  public int getItemCount() {
    return textItems.size();
  }

  @Override
  public boolean removeItem(Item i) {
    // Always returns false and leaves the text items unchanged.
    return false;
  }

  @Override
  public List<? extends ImageItem> getImages() {
    // Returns null rather than an empty list, so callers must check for null.
    return null;
  }

  public List<TextItem> getTextItems() {
    return textItems;
  }

  public static abstract class Builder<T extends MultiTextTemplate, B extends Builder> extends BaseTemplate.Builder<T, B> {
    private final List<TextItem> textItems = new ArrayList<>();

    public Builder(int contentVersion, TextItem... textItems) {
      super(contentVersion);
      withTextItems(textItems);
    }

    /**
     * Appends to the list and skips a null array or null entries, so getItemCount counts only real
     * items.
     */
    public Builder withTextItems(TextItem... textItems) {
      if (textItems != null) {
        for (TextItem textItem : textItems) {
          if (textItem != null) {
            this.textItems.add(textItem);
          }
        }
      }
      return this;
    }
  }

  private MultiTextTemplate(MultiTextTemplate source) {
    super(source);
    textItems = CopyUtils.copyList(source.textItems);
  }

  @Override
  public Template copy() {
    return new MultiTextTemplate(this);
  }

  public MultiTextTemplate(Builder builder) {
    super(builder);
    textItems = CopyUtils.copyList(builder.textItems);
  }
}
