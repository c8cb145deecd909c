/*
 * Checks that clearing the builder's items after create leaves the created Template12 with its one
 * item, so it does not share the builder's list.
 */
package com.amazon.firecard.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Template12Test {
    @Test
    public void reusingTheBuilderLeavesACreatedTemplateAlone() {
        Template12.Builder builder = new Template12.Builder()
                .withItem(new DescriptiveImageItem.Builder("https://example.com/a.png", "Title", "image").create());
        Template12 first = builder.create();

        builder.clearItems();

        assertEquals(1, first.getItemCount());
    }
}
