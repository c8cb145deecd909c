/*
 * Gives one TextItem view of text that arrived either as a TextItem or as a plain string, as
 * supplied by two abstract getters in subclasses. getCollapsedTextItem computes the result once
 * under double-checked locking and caches it, preferring the TextItem and falling back to a
 * TextItem built from the string.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;

/**
 * Keeps compatibility with text that was deserialized either as a plain {@code String}
 * or as a {@link TextItem}.
 */
public abstract class CompatibilityTextItem {

    /**
     * The flag is volatile so that a thread seeing true also sees the collapsedTextItem written
     * before the flag was set.
     */
    private volatile boolean initialized = false;

    private TextItem collapsedTextItem;

    /**
     * Returns the deserialized {@link TextItem} if present, otherwise a {@link TextItem} built from
     * the deserialized string. Returns null if neither is present or the text item cannot be built.
     * The result is computed once and cached.
     * @return the combined text item
     */
    public TextItem getCollapsedTextItem() {
        // The unsynchronized check lets later calls skip the lock. The second check inside the
        // lock stops two threads from both computing the value.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    final String deserializedString = getDeserializedString();
                    final TextItem deserializedTextItem = getDeserializedTextItem();
                    if (deserializedTextItem != null) {
                        // keep deserialized text item as-is
                        collapsedTextItem = deserializedTextItem;
                    } else if (deserializedString != null) {
                        // If building from the string throws ValidationException, the cached value
                        // stays null.
                        try {
                            collapsedTextItem = new TextItem.Builder(deserializedString).build();
                        } catch (ValidationException e) {
                            // ignore this exception for legacy code path
                        }
                    }
                    // The flag is set even when nothing was built, so a null result is cached and
                    // the getters are never called again.
                    initialized = true;
                }
            }
        }
        return collapsedTextItem;
    }

    /**
     * Returns the payload deserialized as a plain string.
     * @return the string payload, or null if none
     */
    public abstract String getDeserializedString();

    /**
     * Returns the payload deserialized as a {@link TextItem}.
     * @return the text item payload, or null if none
     */
    public abstract TextItem getDeserializedTextItem();
}
