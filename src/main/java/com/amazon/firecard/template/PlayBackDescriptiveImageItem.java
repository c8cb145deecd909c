/*
 * An Item pairing a DescriptiveImageItem with a PlayBackItem, plus an optional network logo. The
 * builder takes the two required parts up front, and validate rejects a built item that lacks
 * either one. The logo is set separately and may be null. Primary and secondary actions come from
 * the wrapped image item rather than from this item's own Item state. The copy constructor copies
 * each of the three parts through CopyUtils.copy.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.action.Action;
import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class PlayBackDescriptiveImageItem extends Item {
  private DescriptiveImageItem imageItem;
  private PlayBackItem playBackItem;
  private ImageItem networkLogo;

  private PlayBackDescriptiveImageItem() {
  }

  public DescriptiveImageItem getMainItem() {
    return imageItem;
  }

  public PlayBackItem getPlayBackItem() {
    return playBackItem;
  }

  public ImageItem getNetworkLogo() {
    return networkLogo;
  }


  @Override
  public Action getPrimaryAction() {
    // Delegates to the main image item, so actions attached to that item are what callers see for
    // the whole playback item.
    return imageItem.getPrimaryAction();
  }

  @Override
  public List<Action> getSecondaryActions() {
    return imageItem.getSecondaryActions();
  }

  public static final class Builder extends Item.Builder<PlayBackDescriptiveImageItem, Builder> {

    private final DescriptiveImageItem imageItem;
    private final PlayBackItem playBackItem;
    private ImageItem networkLogo;
    public Builder(DescriptiveImageItem imageItem, PlayBackItem playBackItem) {
      this.imageItem = imageItem;
      this.playBackItem = playBackItem;
    }

    @Override
    public PlayBackDescriptiveImageItem create() {
      return new PlayBackDescriptiveImageItem(this);
    }

    @Override
    public void validate(PlayBackDescriptiveImageItem data) throws ValidationException {
      // Only the image item and the playback item are required; networkLogo is optional and may
      // stay null.
      ValidationUtils.checkNotNull(data.imageItem, "imageItem");
      ValidationUtils.checkNotNull(data.playBackItem, "playBackItem");
    }

    @Override
    public Builder getBuilder() {
      return this;
    }

    /**
     * Optional; create passes the logo into the built item whether or not it is set.
     */
    public Builder withNetworkLogo(ImageItem networkLogo) {
      this.networkLogo = networkLogo;
      return this;
    }
  }

  public PlayBackDescriptiveImageItem(Builder builder) {
    this.imageItem = builder.imageItem;
    this.playBackItem = builder.playBackItem;
    this.networkLogo = builder.networkLogo;
  }

  @Override
  public PlayBackDescriptiveImageItem copy() {
    return new PlayBackDescriptiveImageItem(this);
  }

  public PlayBackDescriptiveImageItem(PlayBackDescriptiveImageItem source) {
    super(source);
    this.imageItem = CopyUtils.copy(source.imageItem);
    this.playBackItem = CopyUtils.copy(source.playBackItem);
    this.networkLogo = CopyUtils.copy(source.networkLogo);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof PlayBackDescriptiveImageItem)) return false;
    if (!super.equals(obj)) return false;
    PlayBackDescriptiveImageItem other = (PlayBackDescriptiveImageItem) obj;
    // Each part is compared null-safely, so two items that both lack a logo are equal on that
    // part.
    return (imageItem != null ? imageItem.equals(other.imageItem) : other.imageItem == null) &&
        (playBackItem != null ? playBackItem.equals(other.playBackItem) : other.playBackItem == null) &&
        (networkLogo != null? networkLogo.equals(other.networkLogo) : other.networkLogo == null);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Starts from the super hash and combines the three parts with the usual 31 multiplier,
    // counting a null part as 0.
    result = 31 * result + (imageItem == null ? 0 : imageItem.hashCode());
    result = 31 * result + (playBackItem == null ? 0 : playBackItem.hashCode());
    result = 31 * result + (networkLogo == null ? 0 : networkLogo.hashCode());
    return result;
  }
}
