/*
 * Holds a version as an ordered list of integer parts, built from int arguments or a dotted
 * string, and supports slicing, ordering, dotted formatting and equality by value. Parts are
 * compared one by one from the left.
 */
package com.amazon.firecard.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class NumericVersion implements Comparable<NumericVersion> {
    private final List<Integer> versionParts;

    public NumericVersion(final int... versionParts) {
        this.versionParts = new ArrayList<>(versionParts.length);
        for (final int versionPart : versionParts) {
            this.versionParts.add(versionPart);
        }
    }

    public NumericVersion(final String version) throws NumberFormatException {
        // The dot is escaped because split takes a regex; a part that is empty or not a number, as
        // in "1..2" or "", makes parseInt throw NumberFormatException.
        final String[] parts = version.split("\\.");
        versionParts = new ArrayList<>(parts.length);
        for (final String part : parts) {
            versionParts.add(Integer.parseInt(part));
        }
    }

    private NumericVersion(final List<Integer> parts) {
        // Copies the list, because subversion passes a subList view of another version's parts.
        this.versionParts = new ArrayList<>(parts);
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + toDottedString() + ")";
    }

    public int get(int index) throws IndexOutOfBoundsException {
        return versionParts.get(index);
    }

    /**
     * Returns the length of the version.
     */
    public int length() {
        return this.versionParts.size();
    }

    /**
     * Returns the subversion that contains the number parts at fromIndex
     * until toIndex. Similar to java.lang.String#substring.
     */
    public NumericVersion subversion(final int fromIndex, final int toIndex) {
        // Clamps the end index, so subversion(2, 4) on 1.2.3 gives 3, and a start at or past the
        // clamped end gives an empty version.
        final int adjustedToIndex = toIndex > length() ? length() : toIndex;
        final List<Integer> newVersion = fromIndex < adjustedToIndex ?
                versionParts.subList(fromIndex, adjustedToIndex) :
                Collections.<Integer>emptyList();
        return new NumericVersion(newVersion);
    }

    @Override
    public int compareTo(final NumericVersion rhs) {
        for (int index = 0;
             index < Math.min(this.versionParts.size(), rhs.versionParts.size());
             ++index) {

            final int diff = this.versionParts.get(index) - rhs.versionParts.get(index);
            if (diff != 0) {
                return diff;
            }
        }

        // With equal common parts, the longer version is greater, so 1.2 sorts before 1.2.0.
        return this.versionParts.size() - rhs.versionParts.size();
    }

    /**
     * Creates a "dotted" version such as:
     * 1.2.3.4
     */
    public String toDottedString() {
        return TextUtils.join(".", versionParts);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Classes must match exactly, so a BrazilVersion never equals a NumericVersion with the
        // same parts.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final NumericVersion version = (NumericVersion) o;
        return Objects.equals(versionParts, version.versionParts);
    }

    @Override
    public int hashCode() {
        return versionParts != null ? versionParts.hashCode() : 0;
    }
}
