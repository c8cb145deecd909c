/*
 * Gives card templates a shared base: subclasses supply their image list, item count, template id
 * and item removal, while this class derives background paths and scale type from the first image
 * and holds an unmodifiable string-keyed extras map. Extras are gathered in a mutable ordered map
 * on the nested Builder and frozen into a copy when a template is built from the builder or copied
 * from another template. Subclass builders pass their own type as B so the extras setters can
 * return the concrete builder for chaining.
 */
package com.amazon.firecard.template;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class Template extends Item {
    /**
     * Null only on instances made without a builder or source template; getExtra and getExtras
     * treat null as empty.
     */
    private Map<String, Object> extras;

    public Template() {
    }

    /**
     * Takes the first non-null of the large image path, the large location's local path, then its
     * remote path, or null; an item with no large path whose location holds only a remote path
     * yields that remote path.
     */
    private String getLargePath(ImageItem imageItem) {
        String largeImagePath = imageItem.getLargeImagePath();
        if (largeImagePath != null) {
            return largeImagePath;
        }
        ImageItem.Location largeImageLocation = imageItem.getLargeImageLocation();
        if (largeImageLocation != null) {
            if (largeImageLocation.getLocalPath() != null) {
                return largeImageLocation.getLocalPath();
            }
            if (largeImageLocation.getRemotePath() != null) {
                return largeImageLocation.getRemotePath();
            }
            return null;
        }
        return null;
    }

    @Override
    public abstract Template copy();

    /**
     * Only the first image is consulted; a null or empty list, a null first element or an unset
     * path all give null.
     */
    public String getBackgroundImagePath() {
        List<? extends ImageItem> images = getImages();
        if (images != null && images.size() > 0) {
            ImageItem imageItem = images.get(0);
            if (!(imageItem == null || imageItem.getBackgroundImagePath() == null)) {
                return imageItem.getBackgroundImagePath();
            }
        }
        return null;
    }

    public ImageItem.ScaleType getBackgroundScaleType() {
        List<? extends ImageItem> images = getImages();
        if (images != null && images.size() > 0) {
            ImageItem imageItem = images.get(0);
            if (!(imageItem == null || imageItem.getBackgroundScaleType() == null)) {
                return imageItem.getBackgroundScaleType();
            }
        }
        return ImageItem.ScaleType.SCALE_DOWN_IF_LARGE;
    }

    @Deprecated
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public Object getExtra(String key) {
        Map map = this.extras;
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    public Map<String, Object> getExtras() {
        Map<String, Object> map = this.extras;
        return map == null ? Collections.emptyMap() : map;
    }

    public TextItem getFooter() {
        return null;
    }

    public String getHeader() {
        return null;
    }

    public abstract List<? extends ImageItem> getImages();

    /**
     * Prefers the first image's explicit fallback path and otherwise uses the large-path chain in
     * getLargePath.
     */
    public String getFallbackBackgroundImagePath() {
        List<? extends ImageItem> images = getImages();
        if (images != null && images.size() > 0) {
            ImageItem imageItem = images.get(0);
            if (imageItem != null) {
                if (imageItem.getFallbackBackgroundImagePath() != null) {
                    return imageItem.getFallbackBackgroundImagePath();
                }
                return getLargePath(imageItem);
            }
        }
        return null;
    }

    public abstract int getItemCount();

    public abstract int getTemplateId();

    public abstract boolean removeItem(Item item);

    public Template(Template template) {
        super(template);
        // The copy holds its entries in a HashMap, so its iteration order need not follow the
        // source's insertion order.
        this.extras = template.extras != null ? Collections.unmodifiableMap(new HashMap(template.getExtras())) : null;
    }

    public Template(Builder<? extends Template, ? extends Builder> builder) {
        super(builder);
        // The builder's map is final and never null, so built templates always get an
        // unmodifiable, possibly empty, ordered snapshot that later builder calls cannot change.
        this.extras = builder.extras != null ? Collections.unmodifiableMap(new LinkedHashMap<>(builder.extras)) : null;
    }

    public static abstract class Builder<T extends Template, B extends Builder> extends Item.Builder<T, B> {
        private final Map<String, Object> extras = new LinkedHashMap();

        public B clearExtras() {
            return setExtras((Map<String, Object>) null);
        }

        /**
         * Replaces rather than merges: the map is emptied first, so null leaves no extras, which
         * is how clearExtras works.
         */
        public B setExtras(Map<String, Object> map) {
            this.extras.clear();
            return withExtras(map);
        }

        public B withExtra(String key, Object value) {
            this.extras.put(key, value);
            return getBuilder();
        }

        public B withExtras(Map<String, Object> map) {
            if (map != null) {
                this.extras.putAll(map);
            }
            return getBuilder();
        }
    }
}
