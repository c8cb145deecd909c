/*
 * Holds paired lists of bucket values and their counts, checked at construction to be non-null,
 * non-empty and equal in length. toString writes them as "values:...;counts:..." text and
 * parseAggregatedDouble reads that text back, so the two formats must change together. The getters
 * return the stored lists themselves.
 */
package com.amazon.minerva.client.thirdparty.metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * AggregatedDouble container class.
 * Values and counts are lists of the same length.
 */

public class AggregatedDouble {

    private List<Double> mValues;
    private List<Double> mCounts;

    /**
     * AggregatedDouble constructor
     * @param values Aggregated buckets.
     * @param counts Count of values aggregated in associated bucket.
     */
    public AggregatedDouble(List<Double> values, List<Double> counts) {
        Objects.requireNonNull(values, "Values array cannot be null");
        Objects.requireNonNull(counts, "Counts array cannot be null");
        if (values.isEmpty() || counts.isEmpty()) throw new IllegalArgumentException("Values and Counts cannot be empty!");
        if (values.size() != counts.size()) throw new IllegalArgumentException("Values and Counts must be the same length");
        this.mValues = values;
        this.mCounts = counts;
    }

    /**
     * Parses the format produced by {@link #toString()}: "values:v1,v2,...;counts:c1,c2,...".
     */
    public static AggregatedDouble parseAggregatedDouble(String dataPointValue) {
        ArrayList<Double> values = new ArrayList<>();
        ArrayList<Double> counts = new ArrayList<>();
        // Splits on ";" and then on ":", taking the second piece of each, so
        // "values:1.0,2.0;counts:3.0,4.0" yields values [1.0, 2.0] and counts [3.0, 4.0]. A
        // missing section or ":" throws ArrayIndexOutOfBoundsException, and a bad number throws
        // NumberFormatException.
        String[] sections = dataPointValue.split(";");
        String valuesSection = sections[0];
        String[] valueArgs = valuesSection.split(":");
        String[] valueStrList = valueArgs[1].split(",");
        for (int i = 0; i < valueStrList.length; i++) {
            values.add(Double.parseDouble(valueStrList[i]));
        }
        String countSection = sections[1];
        String[] countArgs = countSection.split(":");
        String[] countStrList = countArgs[1].split(",");
        for (int i = 0; i < countStrList.length; i++) {
            counts.add(Double.parseDouble(countStrList[i]));
        }
        // The constructor rejects the parsed lists if their lengths differ.
        return new AggregatedDouble(values, counts);
    }

    public List<Double> getCounts() {
        return mCounts;
    }

    public int getSizeInBytes() {
        // Counts 8 bytes per value and count, plus the size-based terms and 20. For 2 values and 2
        // counts: 16 + 16 + (1 + 1 + 1) + 20 = 55.
        return (mValues.size()*8) + (mCounts.size()*8)
            + ((mValues.size() - 1) +1 + (mCounts.size() -1)) + 20;
    }

    public List<Double> getValues() {
        return mValues;
    }

    public boolean isEmpty() {
        // Also checks for empty lists, because the shared lists can be emptied after construction.
        return mValues == null || mCounts == null ||  mValues.isEmpty() || mCounts.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("values").append(":");
        for (int i = 0; i < mValues.size(); i++) {
            builder.append(mValues.get(i));
            // Commas go between elements only, which keeps the output readable by the split(",")
            // in parseAggregatedDouble.
            if (i != mValues.size() - 1) {
                builder.append(",");
            }
        }
        builder.append(";");
        builder.append("counts").append(":");
        for (int i = 0; i < mCounts.size(); i++) {
            builder.append(mCounts.get(i));
            if (i != mCounts.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }
}
