package com.amazon.avod.core.util;

import android.os.Parcel;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class ParcelableUtils
{
    /**
     * Reads a non-negative integer from the given parcel as an <code>Optional</code>. If the value
     * read from the parcel is {@code -1}, {@link Optional#absent} is returned. Otherwise we return
     * {@code Optional.of(readValue)}. This method can, therefore, never return {@code
     * Optional.fromNullable(-1)}.
     */
    public static Optional<Integer> readOptionalNonnegativeInt(final Parcel parcel) {
        // A null parcel fails fast here rather than later inside readInt.
        Preconditions.checkNotNull(parcel, "parcel");
        final int readValue = parcel.readInt();
        // -1 is the only absent marker, so any other value, negative ones included, comes back
        // present. Optional.of(-1) is written as -1 and reads back absent, so only non-negative
        // values survive a round trip.
        return (readValue == -1) ? Optional.<Integer>absent() : Optional.of(readValue);
    }

    /**
     * Writes an <code>Optional</code> non-negative integer value to the given parcel. If the value
     * is absent, {@code -1} is written to the parcel. Otherwise the value contained by the <code>
     * Optional</code> is written to the parcel as an integer.
     *
     * @param parcel a parcel to which the non-negative integer will be written for parcelization
     * @param value  an <code>Optional</code> which contains a non-negative integer, or an absent
     *               value
     */
    public static void writeOptionalNonnegativeInt(final Parcel parcel, final Optional<Integer> value) {
        Preconditions.checkNotNull(parcel, "parcel");
        Preconditions.checkNotNull(value, "value");
        if (value.isPresent()) {
            parcel.writeInt(value.get());
        } else {
            // Decoding this needs readOptionalNonnegativeInt reading the same parcel position.
            parcel.writeInt(-1);
        }
    }
}
