/*
 * Holds one or more lines of text plus a sorted set of style spans, storing the first line in text
 * and the remaining lines in extendedText. The Builder collects lines in a list and spans in
 * insertion order, and create() splits that list into first line and remainder and sorts the spans
 * into a TreeSet. lines() hands out the inner CompatibilityList, a read-only List view of text
 * followed by extendedText that answers most queries straight from those two fields and builds a
 * cached concatenated list only for iterators and sublists. equals and hashCode compare items
 * through that view and the span set, on top of the Item fields.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.textstyles.StyleSpan;
import com.amazon.firecard.template.textstyles.Styler;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * TextItem represents a text Item in a template.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class TextItem extends Item {
    /** Invalid value for the start/end index of a Span. */
    public static final int INVALID_SPAN = -1;
    /** End index constant that represents a placeholder for the logical 'end' point of the Item. */
    public static final int TO_ENDPOINT = -1;

    /** Empty constructor for JSON de-serialization. */
    private TextItem() {}

    /** Builder for TextItem. */
    public static final class Builder extends Item.Builder<TextItem, Builder> {

        /**
         * The List constructor stores the caller's list itself rather than a copy, so appendLine
         * adds to that same list; the other constructors pass in a fresh ArrayList.
         */
        private final List<String> text;
        /**
         * Kept in call order here; create() moves them into a TreeSet, where spans that compare
         * equal under StyleSpan's ordering keep only one copy.
         */
        private final List<StyleSpan> styleSpans = new LinkedList<>();

        /**
         * Constructor.
         * @param text The text for the TextItem.
         */
        public Builder(final String text) {
            // A single String argument selects this constructor rather than the varargs one, since
            // Java prefers the non-varargs overload; a null argument leaves the list empty, so the
            // built item's first line is null.
            this(new ArrayList<String>(1));
            if (text != null) {
                this.text.add(text);
            }
        }

        /**
         * Constructor.
         * @param text The text for each line of the TextItem
         */
        public Builder(final String ... text) {
            // A null array gives an empty list sized for one line; otherwise every element is
            // copied in order, nulls included.
            this(new ArrayList<String>(text == null ? 1 : text.length));

            if (text != null) {
                Collections.addAll(this.text, text);
            }
        }

        /**
         * Constructor.
         * @param text The list of text lines for the TextItem.
         */
        public Builder(final List<String> text) {
            this.text = text;
        }

        /**
         * Add a line of text.
         * @param text The text.
         * @return This Item.Builder.
         */
        public Builder appendLine(final String text) {
            // A null line is accepted here and only rejected later by validate once it lands in
            // extendedText.
            this.text.add(text);
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Builder getBuilder() {
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public TextItem create() {
            return new TextItem(this);
        }

        /** {@inheritDoc} */
        @Override
        public void validate(final TextItem item) throws ValidationException {
            // The first line must pass checkNotEmpty, and each extended line must be non-null
            // while empty strings are allowed; for builder lines "a", "b", null the failure names
            // extendedText[1], because extendedText indices start after the first line.
            ValidationUtils.checkNotEmpty(item.text, "text");
            if (item.extendedText != null) {
                for (int lineIdx = 0; lineIdx < item.extendedText.size(); ++lineIdx) {
                    ValidationUtils.checkNotNull(item.extendedText.get(lineIdx), "extendedText[" + lineIdx + "]");
                }
            }
        }

        /**
         * Apply a span to this Builder.
         * @param builder This builder object.
         * @param start Span start index.
         * @param end Span end index.
         * @param flags Span flags.
         * @param spanClass Class of the Styler which produces the Style.
         * @param styleValue The Value to apply.
         * @param <T> The Type the style is tied to.
         * @return This Builder.
         */
        private static <T> Builder withStyleSpan(final Builder builder, final int start, final int end,
                                                 final int flags,
                                                 final Class<? extends Styler> spanClass, final T styleValue) {
            // skip spans with disabled start index.
            if (start >= 0) {
                // A negative start index drops the span with no error, so withBoldSpan(-1) adds
                // nothing; the end index is not checked and may be -1 (TO_ENDPOINT).
                builder.styleSpans.add(new StyleSpan(start, end, flags, spanClass, styleValue));
            }
            return builder;
        }

        /**
         * Records nothing and ignores both indices; it only returns the builder so chained calls
         * keep working.
         */
        @Deprecated
        public Builder withLinkSpan(final int startIndex, final int endIndex) {
            return this;
        }

        /**
         * Does not remove spans already added; it only returns the builder.
         */
        @Deprecated
        public Builder clearSpan() {
            return this;
        }

        /**
         * Like the other one-argument forms below, this passes end index 0 and flags -1 to the
         * three-argument form.
         */
        public Builder withBoldItalicSpan(final int startIndex) {
            return withBoldItalicSpan(startIndex, 0, -1);
        }

        public Builder withBoldSpan(final int startIndex) {
            return withBoldSpan(startIndex, 0, -1);
        }

        public Builder withColorSpan(final int startIndex, final int color) {
            return withColorSpan(startIndex, 0, -1, color);
        }

        public Builder withItalicSpan(final int startIndex) {
            return withItalicSpan(startIndex, 0, -1);
        }

        public Builder withStrikethroughSpan(final int startIndex) {
            return withStrikethroughSpan(startIndex, 0, -1);
        }

        public Builder withUnderlineSpan(final int startIndex) {
            return withUnderlineSpan(startIndex, 0, -1);
        }

        /**
         * On/off styles store Boolean true as their value; the Styler class passed along decides
         * which style the span stands for.
         */
        public Builder withBoldItalicSpan(final int startIndex, final int endIndex, final int flags) {
            return withStyleSpan(this, startIndex, endIndex, flags, Styler.BoldItalicStyler.class, true);
        }

        public Builder withBoldSpan(final int startIndex, final int endIndex, final int flags) {
            return withStyleSpan(this, startIndex, endIndex, flags, Styler.BoldStyler.class, true);
        }

        /**
         * The color int is stored as the span value as given, without any range check.
         */
        public Builder withColorSpan(final int startIndex, final int endIndex, final int flags, final int color) {
            return withStyleSpan(this, startIndex, endIndex, flags, Styler.ColorStyler.class, color);
        }

        public Builder withItalicSpan(final int startIndex, final int endIndex, final int flags) {
            return withStyleSpan(this, startIndex, endIndex, flags, Styler.ItalicStyler.class, true);
        }

        public Builder withStrikethroughSpan(final int startIndex, final int endIndex, final int flags) {
            return withStyleSpan(this, startIndex, endIndex, flags, Styler.StrikethroughStyler.class, true);
        }

        public Builder withUnderlineSpan(final int startIndex, final int endIndex, final int flags) {
            return withStyleSpan(this, startIndex, endIndex, flags, Styler.UnderlineStyler.class, true);
        }
    }

    /**
     * An inner class, so every instance reads the enclosing item's text and extendedText; size,
     * get, contains and the index searches look at those fields on each call, while the
     * iterator-based methods use a snapshot.
     */
    public class CompatibilityList implements List<String> {
        /**
         * Built on first use by getOrMakeUnifiedList and then kept; nothing in this class resets
         * it.
         */
        private volatile List<String> unifiedList;

        private CompatibilityList() {}

        /**
         * Get or create the unified list. This list will be a concatenation of the old `text` field and the `extendedText`
         * field.
         * @return The combined list.
         */
        private List<String> getOrMakeUnifiedList() {
            // The second null check inside the lock means only one thread builds the list.
            if (this.unifiedList == null) {
                synchronized (this) {
                    if (this.unifiedList == null) {
                        this.unifiedList = new ArrayList<>();
                        this.unifiedList.add(text);
                        if (extendedText != null) {
                            this.unifiedList.addAll(extendedText);
                        }
                        // Wrapped as unmodifiable so that iterator remove and set, and changes
                        // made through subList, throw just like the mutators of this class.
                        this.unifiedList = Collections.unmodifiableList(this.unifiedList);
                    }
                }
            }
            return this.unifiedList;
        }

        @Override
        public int size() {
            // Always at least 1 even when text is null; builder lines "a", "b", "c" give 1 + 2 =
            // 3.
            return 1 + ((extendedText == null) ? 0 : extendedText.size());
        }

        @Override
        public boolean isEmpty() {
            // this list always contains at least `text`
            return false;
        }

        @Override
        public boolean contains(final Object o) {
            // Objects.equals lets a null argument match a null first line.
            return Objects.equals(text, o) || (extendedText != null && extendedText.contains(o));
        }

        @Override
        public boolean containsAll(final Collection<?> collection) {

            // Gathers every line into a HashSet sized to the line count and then checks each
            // element; an empty collection returns true.
            final HashSet<String> compareSet = new HashSet<>(1 + ((extendedText == null) ? 0 : extendedText.size()));
            compareSet.add(text);
            if (extendedText != null) {
                compareSet.addAll(extendedText);
            }
            for (final Object element : collection) {
                if (!compareSet.contains(element)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Iterator<String> iterator() {
            return getOrMakeUnifiedList().iterator();
        }

        @Override
        public Object[] toArray() {
            // Slot 0 comes from text and each later slot from get, which reads extendedText at
            // index minus one.
            final Object[] arr = new Object[this.size()];
            arr[0] = text;
            for (int i = 0; i < this.size() - 1; ++i) {
                arr[i + 1] = this.get(i + 1);
            }
            return arr;
        }

        @Override
        public <T> T[] toArray(T[] ts) {
            // Keeps the List contract: an array that is too short is replaced by a new one with
            // the same component type, and a longer one gets null just after the last line, so for
            // two lines and an array of length 5, ts[2] becomes null.
            if (ts.length < this.size()) {
                ts = (T[]) Array.newInstance(ts.getClass().getComponentType(), this.size());
            }
            try {
                ts[0] = (T) text;
                for (int i = 0; i < this.size() - 1; ++i) {
                    ts[i + 1] = (T) this.get(i + 1);
                }
            } catch (final ClassCastException exc) {
                throw new ArrayStoreException();
            }
            if (ts.length > this.size()) {
                ts[this.size()] = null;
            }
            return ts;
        }

        @Override
        public boolean add(final String s) {
            // This and every other mutator throw, because the view has no storage of its own to
            // change.
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public boolean remove(final Object o) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public boolean addAll(final Collection<? extends String> collection) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public boolean addAll(final int i, final Collection<? extends String> collection) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public boolean removeAll(final Collection<?> collection) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public boolean retainAll(final Collection<?> collection) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException("Immutable list");
        }

        /**
         * Equal to any List holding the same lines in the same order, compared with
         * Objects.equals, so an ArrayList of "a", "b" matches an item with those two lines; a null
         * extendedText counts as empty.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == CompatibilityList.this) {
                return true;
            }

            if (!(o instanceof List)) {
                return false;
            }

            final List list = (List) o;
            if (list.size() != size()) {
                return false;
            }

            final ListIterator<String> listIt = list.listIterator();
            if (!listIt.hasNext()) {
                return false;
            }
            if (!Objects.equals(text, listIt.next())) {
                return false;
            }
            final Iterable<String> extendedTextIt = (extendedText == null) ? Collections.<String>emptyList() : extendedText;
            for (final String s : extendedTextIt) {
                if (!listIt.hasNext()) {
                    return false;
                }
                if (!Objects.equals(s, listIt.next())) {
                    return false;
                }
            }
            // Fails if the other list still has elements after the last extended line.
            return !listIt.hasNext();
        }

        @Override
        public int hashCode() {
            // Starts from the hash of the Class object and folds in each line by multiplying by
            // 31, with a null line counting as 0.
            int hashCode = 31 * this.getClass().hashCode() + ((text == null) ? 0 : text.hashCode());
            final Iterable<String> extendedTextIt = (extendedText == null) ? Collections.<String>emptyList() : extendedText;
            for (final String s : extendedTextIt) {
                hashCode = 31 * hashCode + ((s == null) ? 0 : s.hashCode());
            }
            return hashCode;
        }

        @Override
        public String get(final int i) {
            // Index 0 maps to text and index i to extendedText at i - 1; a null extendedText or an
            // index out of range becomes an IndexOutOfBoundsException giving the full size, so for
            // lines "a", "b", get(2) reports "Index: 2, size: 2".
            if (i == 0) {
                return text;
            } else {
                try {
                    return extendedText.get(i - 1);
                } catch (final NullPointerException | IndexOutOfBoundsException exc) {
                    throw new IndexOutOfBoundsException("Index: " + i + ", size: " + this.size());
                }
            }
        }

        @Override
        public String set(final int i, final String s) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public void add(final int i, final String s) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public String remove(final int i) {
            throw new UnsupportedOperationException("Immutable list");
        }

        @Override
        public int indexOf(final Object o) {
            // The first line is checked before extendedText, and a match in extendedText is
            // shifted by one; for lines "x", "y", "x" this returns 0.
            if (Objects.equals(o, text)) {
                return 0;
            }

            final int retval = (extendedText == null) ? -1 : extendedText.indexOf(o);
            return (retval == -1) ? -1 : (retval + 1);
        }

        @Override
        public int lastIndexOf(final Object o) {
            // Searches extendedText from the end first and only falls back to the first line, so
            // for lines "x", "y", "x" this returns 2.
            final int retval = (extendedText == null) ? -1 : extendedText.lastIndexOf(o);
            if (retval > -1) {
                return retval + 1;
            }
            return Objects.equals(o, text) ? 0 : -1;
        }

        @Override
        public ListIterator<String> listIterator() {
            // Iterates the cached snapshot, not the live fields.
            return getOrMakeUnifiedList().listIterator();
        }

        @Override
        public ListIterator<String> listIterator(final int i) {
            return getOrMakeUnifiedList().listIterator(i);
        }

        @Override
        public List<String> subList(final int from, final int to) {
            // Indices follow the combined numbering, so subList(1, size()) holds exactly the
            // extended lines.
            return getOrMakeUnifiedList().subList(from, to);
        }
    }

    /** The first line of text. */
    private String text;

    // Note: This list is a modifiable list, but it is never mutated; it should be treated as an immutable list
    private List<String> extendedText;

    /**
     * Null for an item made by the no-arg constructor until getStyleSpans fills it; the copy
     * constructor passes along whatever value the source holds.
     */
    private SortedSet<StyleSpan> styleSpans;

    /**
     * Initialized at its declaration, so every constructor, including the no-arg one, gets a view;
     * JsonIgnore keeps it out of JSON.
     */
    @SuppressWarnings("deprecation")
    @JsonIgnore
    private CompatibilityList compatibilityList = new CompatibilityList();

    /**
     * Get the text lines of this Template as a list.
     * @return A list of text lines as part of this item. Never empty.
     */
    public List<String> lines() {
        // Returns the same view object on every call, which always holds at least one element.
        return compatibilityList;
    }

    /**
     * Get the style spans of this TextItem
     * @return The style spans of this TextItem. May be empty.
     */
    public SortedSet<StyleSpan<?>> getStyleSpans() {
        // Stores the new empty set in the field, so later calls and equals see the same set; the
        // returned set is the item's own, and changes to it change the item.
        if (styleSpans == null) {
            styleSpans = new TreeSet<>();
        }
        @SuppressWarnings("unchecked")
        final SortedSet<StyleSpan<?>> retval = (SortedSet) styleSpans;
        return retval;
    }

    /**
     * Get the text content.
     * @return The text content.
     * @deprecated Use lines().get(0) to get the text.
    */
    @Deprecated
    public String getText() {
        return text;
    }

    /**
     * @return Always -1.
     * @deprecated use getStyleSpans.
     */
    @Deprecated
    public int getSpanStart() {
        return -1;
    }

    /**
     * @return Always -1.
     * @deprecated use getStyleSpans.
     */
    @Deprecated
    public int getSpanEnd() {
        return -1;
    }

    /**
     * Copy constructor.
     * @param src The item to copy.
     */
    private TextItem(final TextItem src) {
        super(src);
        // extendedText is copied into a new list, while the span set object is shared with the
        // source; the new item starts with its own view and an empty cache.
        this.extendedText = (src.extendedText != null) ? new ArrayList<>(src.extendedText) : null;
        this.text = src.text;
        this.styleSpans = src.styleSpans;
    }

    /** {@inheritDoc} */
    @Override
    public TextItem copy() {
        return new TextItem(this);
    }

    /**
     * Constructor.
     * @param builder The builder to create this Item from.
     */
    private TextItem(final Builder builder) {
        super(builder);
        // Builder lines "a", "b", "c" give text "a" and extendedText "b", "c"; a null or empty
        // builder list gives an empty extendedText and a null text. The sublist is copied, so
        // later builder changes do not reach the item.
        this.extendedText = (builder.text == null || builder.text.size() < 1) ? Collections.<String>emptyList() : new ArrayList<>(builder.text.subList(1, builder.text.size()));
        this.text = (builder.text == null || builder.text.isEmpty()) ? null : builder.text.get(0);
        // Sorting happens here via StyleSpan's natural ordering, and the set is always non-null
        // for built items.
        this.styleSpans = (builder.styleSpans == null || builder.styleSpans.size() < 1) ? new TreeSet<StyleSpan>() : new TreeSet<>(builder.styleSpans);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final TextItem item = (TextItem) o;

        // Compares lines through the views, so a null extendedText and an empty one count as
        // equal.
        if (!Objects.equals(this.compatibilityList, item.compatibilityList)) {
            return false;
        }

        return Objects.equals(this.styleSpans, item.styleSpans);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, so equal items give equal hashes.
        result = 31 * result + Objects.hashCode(compatibilityList);
        result = 31 * result + Objects.hashCode(styleSpans);
        return result;
    }
}
