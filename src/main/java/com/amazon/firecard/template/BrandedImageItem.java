/*
 * Models an image item that carries a list of Branding values on top of the ImageItem fields. The
 * builder gathers image locations and a content description, which it hands to the base builder,
 * plus an optional branding list. create() then builds the item through the private constructor.
 * The stored branding is never null when it comes from the builder, because null becomes an empty
 * list. copy() shares the same list reference with the original. equals and hashCode extend the
 * ImageItem versions with the branding list.
 */
package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An image with a list of {@link Branding}s.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class BrandedImageItem extends ImageItem {
  /**
   * The kind of branding
   * {@link Branding#KINDLE_UNLIMITED}
   * {@link Branding#PRIME_READING}
   */
  public enum Branding {
    /**
     * The constants of this enum are the branding kinds that a branding list can hold.
     */
    KINDLE_UNLIMITED,
    PRIME_READING,
  }

  /**
   * This is null only for an instance made by the no-argument constructor that was never filled;
   * the builder path always sets it.
   */
  private List<Branding> branding;

  public BrandedImageItem() {

  }

  private BrandedImageItem(BrandedImageItem.Builder builder) {
    super(builder);
    // Collections.unmodifiableList wraps the builder's list as a read-only view, so later changes
    // to the caller's list still show through this item.
    this.branding = builder.branding == null ? Collections.emptyList() : Collections.unmodifiableList(builder.branding);
  }

  private BrandedImageItem(BrandedImageItem template) {
    super(template);
    // The copy keeps the same list object, which is a read-only view when it came from the builder
    // path.
    this.branding = template.branding;
  }

  @Override
  public BrandedImageItem copy() {
    return new BrandedImageItem(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // This uses instanceof, and the class is final, so only another BrandedImageItem can pass;
    // null fails here and returns false.
    if (o instanceof BrandedImageItem) {
      if (super.equals(o)) {
        BrandedImageItem item = (BrandedImageItem) o;
        return Objects.equals(branding, item.branding);
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // For example, with a super hash of 7 and a null branding, the result is 31 × 7 + 0 = 217.
    result = 31 * result + (branding == null ? 0 : branding.hashCode());
    return result;
  }

  public List<Branding> getBranding() {
    return branding;
  }

  /**
   * Builder for {@link BrandedImageItem}.
   */
  public static final class Builder extends
          BaseBuilder<BrandedImageItem, BrandedImageItem.Builder> {

    /**
     * The branding defaults to an empty list, so create() without withBranding gives an item with
     * no branding rather than null.
     */
    private List<Branding> branding = Collections.emptyList();

    /**
     * @param contentDescription  A contentDescription for what the image represents.
     *                            This field makes images self-descriptive.
     */
    public Builder(String primaryLocation,
                   String contentDescription)  {
      // Each location string is turned into a Location through from(...).build(), and the
      // secondary and tertiary locations are left null.
      super(ImageItem.Location.from(primaryLocation).build(), null, null,
              contentDescription);
    }

    /**
     * @param tertiaryLocation Typically a url path for a bundled resource or a resource path in
     *                         the project like so: "res/drawable-hdpi/icon.png".
     * @param contentDescription  A contentDescription for what the image represents.
     *                            This field makes images self-descriptive.
     */
    public Builder(String primaryLocation,
                   String tertiaryLocation,
                   String contentDescription)  {
      // The secondary location is passed as null here; only the primary and tertiary strings
      // become locations.
      super(ImageItem.Location.from(primaryLocation).build(), null,
              ImageItem.Location.from(tertiaryLocation).build(),
              contentDescription);
    }

    /**
     * @param tertiaryLocation Typically a url path for a bundled resource or a resource path in
     *                         the project like so: "res/drawable-hdpi/icon.png".
     * @param contentDescription A contentDescription for what the image represents.
     *                            This field makes images self-descriptive.
     */
    public Builder(String primaryLocation,
                   String secondaryLocation,
                   String tertiaryLocation,
                   String contentDescription) {
      super(ImageItem.Location.from(primaryLocation).build(),
              ImageItem.Location.from(secondaryLocation).build(),
              ImageItem.Location.from(tertiaryLocation).build(), contentDescription);
    }

    /**
     * @param contentDescription  A contentDescription for what the image represents.
     *                            This field makes images self-descriptive.
     */
    public Builder(Location primary,
                   String contentDescription)  {
      // This overload takes a ready Location and leaves the secondary and tertiary locations null.
      super(primary, null, null, contentDescription);
    }

    /**
     * @param tertiary Typically a url path for a bundled resource or a resource path in
     *                         the project like so: "res/drawable-hdpi/icon.png".
     * @param contentDescription  A contentDescription for what the image represents.
     *                            This field makes images self-descriptive.
     */
    public Builder(ImageItem.Location primary,
                   ImageItem.Location tertiary,
                   String contentDescription)  {
      super(primary, null, tertiary, contentDescription);
    }

    /**
     * @param tertiary Typically a url path for a bundled resource or a resource path in
     *                         the project like so: "res/drawable-hdpi/icon.png".
     * @param contentDescription A contentDescription for what the image represents.
     *                            This field makes images self-descriptive.
     */
    public Builder(Location primary, Location secondary,
                   Location tertiary,
                   String contentDescription) {
      super(primary, secondary, tertiary,
              contentDescription);
    }

    /**
     * @param branding The branding to add to the image.
     *
     * @return The builder for configuring additional properties.
     */
    public Builder withBranding(
            List<Branding> branding) {
      // A null argument is accepted here, and the item constructor later replaces it with an empty
      // list.
      this.branding = branding;
      return getBuilder();
    }

    @Override
    public BrandedImageItem create() {
      return new BrandedImageItem(this);
    }

    @Override
    public Builder getBuilder() {
      return this;
    }
  }
}
