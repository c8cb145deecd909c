/*
 * Represents a piecewise-linear curve built from paired x and y points. The curve is parsed from a
 * JSON array of [x, y] pairs, and project evaluates it with a binary search plus linear
 * interpolation. The binary search depends on the x values being in ascending order, and nothing
 * here enforces that order.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Locale;

public class HeuristicsGraph {
    public final double[] mXValues;
    public final double[] mYValues;

    public HeuristicsGraph(double[] xValues, double[] yValues) {
        this.mXValues = Preconditions.checkNotNull(xValues, "xValues");
        this.mYValues = Preconditions.checkNotNull(yValues, "yValues");
        // Equal lengths guarantee that every x value has a matching y value, which project relies
        // on when it indexes both arrays together.
        Preconditions.checkArgument(this.mXValues.length == this.mYValues.length, "length of xValues must be equal to length of yValues");
    }

    public static HeuristicsGraph parseHeuristicsGraphFromString(String input) {
        Preconditions.checkNotNull(input, "input");
        try {
            // Expects JSON such as [[0,1],[10,5]], one inner array per point.
            double[][] parsedValues = JacksonCache.OBJECT_MAPPER.readValue(input, double[][].class);
            Preconditions.checkArgument(parsedValues.length > 0, "Incorrect format of input: %s", input);
            Preconditions.checkArgument(parsedValues[0].length == 2, "Incorrect format of input: %s", input);
            int length = parsedValues.length;
            // Transposes the point list into two rows, xs in row 0 and ys in row 1: [[0,1],[10,5]]
            // becomes xs [0,10] and ys [1,5].
            double[][] value = (double[][]) Array.newInstance(Double.TYPE, 2, length);
            for (int i = 0; i < length; i++) {
                value[0][i] = parsedValues[i][0];
                value[1][i] = parsedValues[i][1];
            }
            return new HeuristicsGraph(value[0], value[1]);
        } catch (IOException e) {
            DLog.errorf("Failed to parse heuristics graph with exception: %s", e);
            // Parse failures surface as IllegalArgumentException, the same type the checkArgument
            // calls throw.
            throw new IllegalArgumentException(String.format(Locale.US, "Incorrect format of input: %s", input));
        }
    }

    // Binary search for the segment holding x and interpolate linearly inside it;
    // outside the graph's range the nearest end value is returned.
    public double project(double x) {
        int high = this.mYValues.length - 1;
        int low = 0;
        int mid = low;
        while (high > low) {
            mid = low + ((high - low) / 2);
            if (x < this.mXValues[mid]) {
                high = mid;
            } else {
                low = mid + 1;
                if (x >= this.mXValues[low]) {
                    mid = low;
                } else {
                    double[] xValues = this.mXValues;
                    // Example with xs [0,10,20] and ys [1,5,9], x=15: mid=1, low becomes 2, and
                    // 15<20, so t=(15-10)/10=0.5 and the result is 5+(9-5)*0.5=7.
                    double t = (x - xValues[mid]) / (xValues[low] - xValues[mid]);
                    double[] yValues = this.mYValues;
                    return ((yValues[low] - yValues[mid]) * t) + yValues[mid];
                }
            }
        }
        // Reached when x lies outside the range or the graph has one point. With the same xs, x=25
        // ends on mid=2 and returns 9, and x=-1 ends on mid=0 and returns 1.
        return this.mYValues[mid];
    }
}
