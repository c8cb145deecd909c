/*
 * Checks that bold and italic spans at position 0 both stay in a TreeSet, which drops any element
 * comparing equal to one it holds, and that subSet from 0 to 1 returns both.
 */
package com.amazon.firecard.template.textstyles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.SortedSet;
import java.util.TreeSet;

public class StyleSpanTest {

    @Test
    public void boldAndItalicOnTheSameLineAreBothKept() {
        final SortedSet<StyleSpan<?>> spans = new TreeSet<>();
        spans.add(new StyleSpan<>(0, Styler.BoldStyler.class, true));
        spans.add(new StyleSpan<>(0, Styler.ItalicStyler.class, true));
        assertEquals(2, StyleSpan.subSet(spans, 0, 1).size());
    }
}
