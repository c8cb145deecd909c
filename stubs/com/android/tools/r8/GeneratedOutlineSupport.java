package com.android.tools.r8;

import android.graphics.Paint;

import com.amazon.atv.discovery.Action;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for the class that the R8 shrinker synthesises when it outlines a repeated instruction
 * sequence; no library ships it. Each method does what the sequence at its call sites needs.
 */
public final class GeneratedOutlineSupport {
    private GeneratedOutlineSupport() {
    }

    /** (width, margin, fraction, start): the position {@code fraction} of the way along the span. */
    public static float outline1(final int width, final float margin, final float fraction, final float start) {
        return ((width - margin) * fraction) + start;
    }

    /** The value template of a metric that reports under its own name. */
    public static MetricValueTemplates outline3(final String valueName) {
        return MetricValueTemplates.defaultBuilder().add(valueName).build();
    }

    /** Gives {@code paint} its stroke width and starts the next paint. */
    public static Paint outline5(final Paint paint, final float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        return new Paint();
    }

    /** The parser of a map from item type to its actions. */
    public static MapParser<String, ImmutableList<Action>> outline10(final ObjectMapper mapper,
            final SimpleParsers.StringParser keyParser) {
        return MapParser.newParser(keyParser, ListParser.newParser(new Action.Parser(mapper)));
    }

    public static String outline21(final String first, final String second) {
        return first + second;
    }

    public static String outline26(final String first, final String second) {
        return first + second;
    }

    /** Appends the separator, then the text. */
    public static String outline35(final StringBuilder builder, final String text, final char separator) {
        return builder.append(separator).append(text).toString();
    }

    public static StringBuilder outline41(final String start) {
        return new StringBuilder(start);
    }

    /** Moves the parser on by one event and tells whether it now stands on the start tag {@code name}. */
    public static boolean outline54(final XmlPullParser parser, final String name)
            throws XmlPullParserException, IOException {
        return parser.next() == XmlPullParser.START_TAG && name.equals(parser.getName());
    }
}
