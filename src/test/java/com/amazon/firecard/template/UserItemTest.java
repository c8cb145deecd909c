/*
 * Checks that a "$" in the name is inserted literally: "Ca$h" in place of ${userName} gives "Hi
 * Ca$h!".
 */
package com.amazon.firecard.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UserItemTest {

    @Test
    public void titleInsertsANameWithADollarSignAsItIs() throws Exception {
        final UserItem item = new UserItem.Builder("Avatar").withTitleFormat("Hi ${userName}!").build();
        assertEquals("Hi Ca$h!", item.getTitle("Ca$h"));
    }
}
