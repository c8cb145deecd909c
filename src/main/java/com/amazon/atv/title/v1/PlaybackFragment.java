package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * This fragment represents the data needed to play back the title.
 */
public abstract class PlaybackFragment extends Fragment {
    /**
     * <tt>Builder</tt> base class that can be extended for concrete <tt>PlaybackFragments</tt>.
     */
    public abstract static class Builder extends Fragment.Builder {}

    /**
     * Passes straight to Fragment, which throws NullPointerException if the builder has no version
     * set.
     */
    public PlaybackFragment(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof PlaybackFragment)) { return Boolean.FALSE; }
        PlaybackFragment other = (PlaybackFragment) o;
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Follows Fragment's equals on version and validUntil. For example, an inherited hash of 3
        // gives 31 + 3 = 34.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends PolymorphicJsonParser<PlaybackFragment> {
        /**
         * Constructor configured with the generated friendly field name to class type mappings.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // Abstract type, so parsed JSON is mapped to a concrete subtype through
            // ParserConstants.
            super(mapper, ParserConstants.PLAYBACKFRAGMENT_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
