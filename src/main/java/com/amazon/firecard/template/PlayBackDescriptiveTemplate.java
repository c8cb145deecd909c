/*
 * A template whose items are PlayBackDescriptiveImageItems. It reports each item's main image and
 * optional logo as its images. Removal accepts either a wrapper item or the main image inside one,
 * and removing by main image removes the whole wrapper.
 */
package com.amazon.firecard.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A template made of {@link PlayBackDescriptiveImageItem}s.
 */
public final class PlayBackDescriptiveTemplate extends BaseItemTemplate<PlayBackDescriptiveImageItem> {
  public abstract static class Builder<T extends PlayBackDescriptiveTemplate, B extends Builder>
      extends BaseItemTemplate.Builder<T, PlayBackDescriptiveImageItem, B> {
    public Builder(int contentVersion, List<PlayBackDescriptiveImageItem> textDescriptiveItems) {
      super(contentVersion, textDescriptiveItems);
    }
  }

  @Override
  public List<ImageItem> getImages() {
    // Lists images in item order, each main image followed by its logo when there is one. For
    // example, items A with a logo and B without one give [A main, A logo, B main].
    List<ImageItem> images = new ArrayList<>();
    for (PlayBackDescriptiveImageItem item : getItems()) {
      images.add(item.getMainItem());
      if (item.getNetworkLogo() != null) {
        images.add(item.getNetworkLogo());
      }
    }
    return images;
  }

  @Override
  public boolean removeItem(Item item) {
    // First tries the argument as a wrapper item. If that fails, it removes the first wrapper
    // whose main image equals the argument, and leaves any later matches in place.
    if (super.removeItem(item)) {
      return true;
    }
    for (PlayBackDescriptiveImageItem i : getItems()) {
      if (i.getMainItem().equals(item)) {
        return super.removeItem(i);
      }
    }
    return false;
  }

  public PlayBackDescriptiveTemplate() {
  }

  public PlayBackDescriptiveTemplate(Builder<?, ?> builder) {
    super(builder);
  }

  public PlayBackDescriptiveTemplate(PlayBackDescriptiveTemplate source) {
    super(source);
  }
  @Override
  public Template copy() {
    return new PlayBackDescriptiveTemplate(this);
  }
}
