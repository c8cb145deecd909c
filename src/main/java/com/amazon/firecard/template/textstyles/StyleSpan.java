package com.amazon.firecard.template.textstyles;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

/**
 * Class to represent a span of text to style. Must specify the line (paragraph) number.
 * Optionally, can specify the start char number and the end char number.
 * If unspecified, start defaults to the beginning of the line and end defaults to the end of the
 * line.
 *
 * ***NOTE***: StyleSpan is not thread-safe.
 *
 * @param <T> Type of style-specific information, such as color
 */
public class StyleSpan<T> implements Comparable<StyleSpan> {

    /**
     * This marks an end that runs to the end of the line. The constructor keeps it as -1.
     */
    public static final int TO_ENDPOINT = -1;

    private int line;
    private int start;
    private int end;
    private String type;
    private T value;

    private StyleSpan() { }

    /**
     * Constructor for the entire line/paragraph.
     * @param line Parahraph number
     * @param typeClass Class of the styler; its type string is taken from Styler.getTypeString(...)
     * @param value Style-specific value, such as color
     */
    public StyleSpan(int line, Class<? extends Styler> typeClass, T value) {
        this(line, 0, TO_ENDPOINT, typeClass, value);
    }

    /**
     * Constructor for a portion of the line/paragraph.
     * @param line Paragraph number
     * @param start Starting char index
     * @param end Ending char index, exclusive
     * @param typeClass Class of the styler; its type string is taken from Styler.getTypeString(...)
     * @param value Style-specific value, such as color
     */
    public StyleSpan(int line, int start, int end, Class<? extends Styler> typeClass, T value) {
        this.line = line;
        // Both -1 and any other negative start become 0, so start is never negative.
        this.start = (start == TO_ENDPOINT || start < 0 ? 0 : start);
        // An end of -1 is kept as-is, and any other negative end becomes 0. For example, (2, -5,
        // -3) stores start 0 and end 0, an empty span that Styler skips.
        this.end = (end == TO_ENDPOINT ? TO_ENDPOINT : Math.max(0, end));
        this.type = Styler.getTypeString(typeClass);
        this.value = value;
    }

    public int getLine() {
        return line;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /**
     * Utility method to return a Set<StyleSpan<?>> from a given SortedSet by start line number and
     * end line number: the subset of the sorted set starting from the start to (and excluding)
     * the end.
     * @param sortedSpans A sorted set of StyleSpans
     * @param startLine Start line number
     * @param endLine End line exclusive number
     * @return A set of StyleSpans in the range [startLine, endLine)
     */
    public static Set<StyleSpan<?>> subSet(SortedSet<StyleSpan<?>> sortedSpans,
                                           int startLine,
                                           int endLine) {
        if (sortedSpans == null || sortedSpans.isEmpty()) {
            return Collections.emptySet();
        }
        // The bounds (line, 0, -1) with no type sort before every real span on their line, since
        // start is never below 0, end never below -1 and a missing type sorts first. All of
        // startLine is therefore included and all of endLine excluded. The result is a view backed
        // by sortedSpans. If endLine is less than startLine, the bounds are out of order, which
        // subSet rejects.
        return sortedSpans.subSet(lineBound(startLine), lineBound(endLine));
    }

    private static StyleSpan<?> lineBound(int line) {
        StyleSpan<Object> bound = new StyleSpan<>();
        bound.line = line;
        bound.start = 0;
        bound.end = TO_ENDPOINT;
        return bound;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StyleSpan<?> styleSpan = (StyleSpan<?>) o;
        return line == styleSpan.line
                && start == styleSpan.start
                && end == styleSpan.end
                && Objects.equals(type, styleSpan.type)
                && Objects.equals(value, styleSpan.value);
    }

    @Override
    public int hashCode() {
        int result = line;
        result = 31 * result + start;
        result = 31 * result + end;
        // type of a constructed span always comes from Styler.getTypeString, never a null value.
        result = 31 * result + type.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(this.getClass().getSimpleName())
                .append("(")
                .append(line)
                .append(", ")
                .append(start)
                .append(", ")
                .append(end)
                .append(", ")
                .append(type)
                .append(", ")
                .append(value)
                .append(")")
                .toString();
    }

    @Override
    public int compareTo(StyleSpan o) {
        int result = this.line - o.line;
        if (result != 0) {
            return result;
        }
        result = this.start - o.start;
        if (result != 0) {
            return result;
        }
        result = this.end - o.end;
        if (result != 0) {
            return result;
        }
        if (this.type == null || o.type == null) {
            return this.type == null ? (o.type == null ? 0 : -1) : 1;
        }
        return this.type.compareTo(o.type);
    }
}
