/*
 * An Item carrying playback info as a short positional list of strings, plus a PlayBackControl.
 * The Builder fills both, and validate requires non-empty info and a control. The built item and
 * its copies hold the same list instance that the builder or source held.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class PlayBackItem extends Item {
  private List<String> playBackInfo;
  private PlayBackControl playBackControl;

  private PlayBackItem() {
  }

  public List<String> getPlayBackInfo() {
    return playBackInfo;
  }

  public PlayBackControl playBackControl() {
    return playBackControl;
  }

  public static final class Builder extends Item.Builder<PlayBackItem, Builder> {

    private List<String> playBackInfo;
    private PlayBackControl playBackControl;

    public Builder() {

    }

    public Builder withPlayBackControl(PlayBackControl playBackControl) {
      this.playBackControl = playBackControl;
      return this;
    }

    public Builder withPlayBackInfo(String mediaUrl) {
      return withPlayBackInfo(mediaUrl, null, null);
    }

    public Builder withPlayBackInfo(String mediaUrl, String delegateId) {
      return withPlayBackInfo(mediaUrl, delegateId, null);
    }

    /**
     * Builds the positional list [mediaUrl, delegateId, templateId], adding each value only when
     * the ones before it are present. The size is 1 to 3 and each index keeps its meaning. For
     * example, ("u", null, "t") gives ["u"], because templateId is dropped without a delegateId. A
     * null mediaUrl leaves any earlier list untouched; otherwise each call replaces the list.
     */
    public Builder withPlayBackInfo(String mediaUrl, String delegateId, String templateId) {
      if (mediaUrl != null) {
        this.playBackInfo = new ArrayList<>();
        playBackInfo.add(mediaUrl);
        if (delegateId != null) {
          playBackInfo.add(delegateId);
          if (templateId != null) {
            playBackInfo.add(templateId);
          }
        }
      }
      return this;
    }

    @Override
    public PlayBackItem create() {
      return new PlayBackItem(this);
    }

    @Override
    public void validate(PlayBackItem data) throws ValidationException {
      // The null check comes first, so missing info and empty info are reported separately.
      ValidationUtils.checkNotNull(data.playBackInfo, "play back info");
      ValidationUtils.checkNotEmpty(data.playBackInfo, "play back info");
      ValidationUtils.checkNotNull(data.playBackControl, "play back control");
    }

    @Override
    public Builder getBuilder() {
      return this;
    }
  }

  private PlayBackItem(Builder builder) {
    super(builder);
    // The builder's list is taken by reference. A later withPlayBackInfo on the builder swaps in a
    // new list, so it does not alter this item.
    this.playBackInfo = builder.playBackInfo;
    this.playBackControl = builder.playBackControl;
  }

  @Override
  public PlayBackItem copy() {
    return new PlayBackItem(this);
  }

  /**
   * Copy constructor.
   */
  private PlayBackItem(PlayBackItem source) {
    super(source);
    // The copy shares the same playBackInfo list instance with the source.
    this.playBackInfo = source.playBackInfo;
    this.playBackControl = source.playBackControl;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof PlayBackItem)) return false;
    if (!super.equals(obj)) return false;

    PlayBackItem playBackItem = (PlayBackItem) obj;
    return (playBackInfo != null ? playBackInfo.equals(playBackItem.playBackInfo) : playBackItem.playBackInfo == null) &&
        (playBackControl != null ? playBackControl.equals(playBackItem.playBackControl) : playBackItem.playBackControl == null);
  }

  @Override
  public int hashCode() {
    // Combines the super hash, the info list and the control with a multiplier of 51, counting
    // null as 0, over the same fields equals compares.
    int code = super.hashCode() * 51;
    code += playBackInfo != null ? playBackInfo.hashCode() : 0;
    code *= 51;
    code += playBackControl != null ? playBackControl.hashCode() : 0;
    return code;
  }
}
