/*
 * Checks that a Template119 card keeps its id across copy, and that create gives the card the id
 * set on its builder.
 */
package com.amazon.firecard.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Template119Test {
    @Test
    public void copyKeepsTheIdOfTheTemplate() throws Exception {
        ImageItem.Location image = ImageItem.Location.from("https://example.com/a.png").build();
        TextItem text = new TextItem.Builder("Watch now").create();
        // copyWithNewId gives the card the id "card-1" first, so copy is tested on a card that has
        // an id to keep.
        Item template = new Template119.Builder(image, image, text, text).create().copyWithNewId("card-1");

        assertEquals(template, template.copy());
    }

    @Test
    public void createKeepsTheIdSetOnTheBuilder() throws Exception {
        ImageItem.Location image = ImageItem.Location.from("https://example.com/a.png").build();
        TextItem text = new TextItem.Builder("Watch now").create();

        // The same image and text items fill all four builder slots.
        assertEquals("card-1", new Template119.Builder(image, image, text, text).withId("card-1").create().getId());
    }
}
