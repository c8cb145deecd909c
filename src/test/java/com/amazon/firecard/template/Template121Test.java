/*
 * Checks that two Template121 cards differing only in secondary text are not equal, and that
 * create keeps the id set on the builder.
 */
package com.amazon.firecard.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class Template121Test {
    @Test
    public void cardsWithOtherSecondaryTextAreNotEqual() throws Exception {
        ImageItem image = new ImageItem.Builder("https://example.com/a.png", "image").create();

        // Both cards share the same image object, so only their secondary text differs.
        assertNotEquals(new Template121.Builder(image).withSecondaryText("Season 1").create(),
                new Template121.Builder(image).withSecondaryText("Season 2").create());
    }

    @Test
    public void createKeepsTheIdSetOnTheBuilder() throws Exception {
        ImageItem image = new ImageItem.Builder("https://example.com/a.png", "image").create();

        assertEquals("card-1", new Template121.Builder(image).withId("card-1").create().getId());
    }
}
