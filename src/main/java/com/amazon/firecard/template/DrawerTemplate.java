/*
 * Models a paged drawer: a main template plus named pages of cells, with an optional background
 * image path, overlay alpha and scale type. The abstract Builder collects pages in a HashMap keyed
 * by title and holds default settings. The constructor passes the main template and page map
 * through CopyUtils, and the copy constructor does the same from an existing template. Getters
 * return pages through CopyUtils as well. The template reports one item and no images, and refuses
 * removal.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged Drawer Template
 * <p>
 * {@link JsonTypeInfo} annotation is for polymorphic deserialization
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class DrawerTemplate extends BaseTemplate implements BackgroundOverlayModifier {

    /**
     * Concrete subclasses supply creation. The with-methods return the raw Builder rather than B,
     * so chained calls lose the subclass type.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    public static abstract class Builder<T extends BaseTemplate, B extends BaseTemplate.Builder> extends BaseTemplate.Builder<T, B> {

        /**
         * Used when no scale type is set or when null is passed to withBackgroundScaleType.
         */
        private static final ImageItem.ScaleType DEFAULT_BG_SCALE_TYPE = ImageItem.ScaleType.CENTER_CROP_IF_LARGE;

        private Template mainTemplate;
        /**
         * Maps each page title to its cells; as a HashMap it keeps titles unique and has no
         * insertion order.
         */
        private Map<String, List<? extends Cell>> pages;
        private String backgroundImagePath;
        private Integer backgroundOverlayAlpha;
        private ImageItem.ScaleType backgroundScaleType = DEFAULT_BG_SCALE_TYPE;

        public Builder(int templateId, Template mainTemplate) {
            super(templateId);
            this.mainTemplate = mainTemplate;
            // pages starts empty so withPage can add to it directly.
            this.pages = new HashMap<>();
        }

        public Builder withBackgroundImagePath(String backgroundImagePath) {
            // The one-argument form also resets any overlay alpha set earlier back to null.
            return withBackgroundImagePath(backgroundImagePath, null);
        }

        public Builder withBackgroundImagePath(String backgroundImagePath, Integer backgroundOverlayAlpha) {
            this.backgroundImagePath = backgroundImagePath;
            this.backgroundOverlayAlpha = backgroundOverlayAlpha;
            return this;
        }

        public Builder withBackgroundScaleType(ImageItem.ScaleType scaleType) {
            // Null restores the default instead of clearing it, so the builder never hands a null
            // scale type to the template.
            this.backgroundScaleType = (scaleType == null) ? DEFAULT_BG_SCALE_TYPE : scaleType;
            return this;
        }

        public Builder withPage(String pageTitle, List<? extends Cell> cells) {
            // Reusing a title replaces that title's earlier cell list.
            pages.put(pageTitle, cells);
            return this;
        }
    }

    private Template mainTemplate;
    /**
     * Typed List<Cell>; the builder's List<? extends Cell> values arrive through
     * CopyUtils.copyMapOfList.
     */
    private Map<String, List<Cell>> pages;
    private String backgroundImagePath;
    private Integer backgroundOverlayAlpha;
    private ImageItem.ScaleType backgroundScaleType;

    public Template getMainTemplate() {
        return mainTemplate;
    }

    @Override
    public Integer getFallbackBackgroundOverlayAlpha() {
        // No fallback alpha; only the explicit backgroundOverlayAlpha is offered.
        return null;
    }

    @Override
    public List<? extends ImageItem> getImages() {
        // Returns null rather than an empty list, so callers of getImages need a null check here.
        return null;
    }

    @Override
    public String getBackgroundImagePath() {
        // A path set on this template wins; when it is null, the parent's path is used.
        return (backgroundImagePath == null) ? super.getBackgroundImagePath() : backgroundImagePath;
    }

    @Override
    public Integer getBackgroundOverlayAlpha() {
        return backgroundOverlayAlpha;
    }

    @Override
    public ImageItem.ScaleType getBackgroundScaleType() {
        return backgroundScaleType;
    }

    @Override
    public int getItemCount() {
        // Counts as one item, whatever the number of pages.
        return 1;
    }

    @Override
    public boolean removeItem(Item item) {
        // Nothing can be removed; this always returns false.
        return false;
    }

    public List<Cell> getPage(String title) {
        // A title not in the map makes pages.get return null, which is then passed to
        // CopyUtils.copyList.
        return CopyUtils.copyList(pages.get(title));
    }

    public Map<String, List<Cell>> getPages() {
        // Returns the result of CopyUtils.copyMapOfList, not the field itself.
        return CopyUtils.copyMapOfList(pages);
    }

    /**
     * Creates a deep copy of this template.
     *
     * @return the copy
     */
    @Override
    public Template copy() {
        // The copy has the runtime class DrawerTemplate, even when called on a subclass.
        return new DrawerTemplate(this);
    }

    /**
     * Copy constructor
     *
     * @param drawerTemplate {@link DrawerTemplate} object
     */
    public DrawerTemplate(DrawerTemplate drawerTemplate) {
        super(drawerTemplate);
        // Mirrors the builder constructor: the main template and pages go through CopyUtils, and
        // the scalar settings are assigned directly.
        this.mainTemplate = CopyUtils.copy(drawerTemplate.mainTemplate);
        this.pages = CopyUtils.copyMapOfList(drawerTemplate.pages);
        this.backgroundImagePath = drawerTemplate.backgroundImagePath;
        this.backgroundOverlayAlpha = drawerTemplate.backgroundOverlayAlpha;
        this.backgroundScaleType = drawerTemplate.backgroundScaleType;
    }

    /**
     * Constructor
     *
     * @param builder {@link Builder} object
     */
    public DrawerTemplate(Builder builder) {
        super(builder);
        // Objects from the builder pass through CopyUtils; the String, Integer and enum values are
        // immutable and assigned as they are.
        this.mainTemplate = CopyUtils.copy(builder.mainTemplate);
        this.pages = CopyUtils.copyMapOfList(builder.pages);
        this.backgroundImagePath = builder.backgroundImagePath;
        this.backgroundOverlayAlpha = builder.backgroundOverlayAlpha;
        this.backgroundScaleType = builder.backgroundScaleType;
    }

    @SuppressWarnings("unused")
    private DrawerTemplate() {
        // default constructor for Jackson
    }
}
