package com.amazon.firecard.template;

/** Indicates that said {@link com.amazon.firecard.template.Item} contains a content description. */
public interface AccessibleItem {

    /**
     * Description of the content of this item
     *
     * @return String describing the content of the item
     */
    String getContentDescription();
}
