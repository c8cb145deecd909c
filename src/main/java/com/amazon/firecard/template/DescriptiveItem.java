package com.amazon.firecard.template;

/**
 * <p>
 * Interface for descriptive items
 * </p>
 */
public interface DescriptiveItem {

    /**
     * DescriptiveItem's primary text
     */
    String getPrimaryText();

    /**
     * DescriptiveItem's secondary text
     */
    String getSecondaryText();

    /**
     * DescriptiveItem's tertiary text
     */
    String getTertiaryText();
}
