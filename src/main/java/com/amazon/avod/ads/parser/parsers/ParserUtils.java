/*
 * Small helpers for code that walks XML with an XmlPullParser. They spot a named end tag, read an
 * element's text up to that tag, and convert strings into enums, booleans, ints and URIs.
 * Conversion failures are rethrown as XmlPullParserException so callers handle one exception type.
 */
package com.amazon.avod.ads.parser.parsers;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParserUtils
{
    /**
     * Determine if reached the end of an XML node.
     */
    public static boolean closingTagReached(final XmlPullParser parser,
                                            final String   name)
            throws XmlPullParserException, IOException
    {
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(name,   "tag");

        // Inspects only the current event and never advances the parser; the name is dereferenced
        // only after the END_TAG check succeeds.
        int eventType = parser.getEventType();
        final String thisNode = parser.getName();

        return eventType == XmlPullParser.END_TAG &&
                thisNode.equals(name);
    }

    /**
     * Parse an enum value from a string.
     */
    public static <T extends Enum<T>> T enumValueOf(final Class<T> enumType,
                                                    final String   name)
            throws XmlPullParserException
    {
        Preconditions.checkNotNull(name, "name");

        try
        {
            // Matching is exact and case-sensitive against constant names; a null name has already
            // failed above with a NullPointerException.
            return Enum.valueOf(enumType, name);
        }

        catch (IllegalArgumentException e)
        {
            throw new XmlPullParserException("Error while parsing enum value: " + name);
        }
    }

    /**
     * Return the value of an XML node as a string.
     */
    @Nullable
    public static String getTextNode(@Nonnull final XmlPullParser parser,
                                     @Nonnull final String   endTag)
            throws XmlPullParserException, IOException
    {
        Preconditions.checkNotNull(parser,   "parser");
        Preconditions.checkNotNull(endTag,   "endTag");

        String result = null;

        // Advances until the named end tag and leaves the parser on it; if the parser is already
        // on that tag, returns null without moving. Only the last TEXT event is kept, trimmed.
        // Example: starting on the start tag of <Foo> a </Foo>, next() yields text " a ", stored
        // as "a", and then the end tag stops the loop.
        while (!closingTagReached(parser, endTag))
        {
            parser.next();

            if (parser.getEventType() == XmlPullParser.TEXT)
            {
                result = parser.getText().trim();
            }
        }

        return result;
    }

    /**
     * Parse a Boolean from a string.
     */
    public static boolean parseBoolean(final String val) throws XmlPullParserException
    {
        Preconditions.checkNotNull(val, "val");

        // Only true or false, in any case, are accepted; values such as yes or 1 throw.
        if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
        {
            return Boolean.parseBoolean(val);
        }

        else
        {
            throw new XmlPullParserException("Error while parsing Boolean value: " + val);
        }
    }

    /**
     * Parse an Integer from a string.
     */
    public static int parseInt(final String val) throws XmlPullParserException
    {
        Preconditions.checkNotNull(val, "val");

        try
        {
            // Non-integers such as 1.5 and out-of-range values such as 3000000000 raise
            // NumberFormatException, rethrown below.
            return Integer.parseInt(val);
        }

        catch (NumberFormatException e)
        {
            throw new XmlPullParserException("Error while parsing Integer value: " + val);
        }
    }

    /**
     * Parse a URI from a string.
     */
    public static URI parseUri(@Nonnull final XmlPullParser parser,
                               @Nonnull final String endTag)
            throws XmlPullParserException, IOException
    {
        Preconditions.checkNotNull(parser, "parser");
        Preconditions.checkNotNull(endTag, "endTag");

        final String value = ParserUtils.getTextNode(parser, endTag);

        try
        {
            // Missing text becomes an empty URI rather than null, so callers always get a non-null
            // result; syntax errors such as an embedded space make URI.create throw
            // IllegalArgumentException.
            return (value == null) ? URI.create("") : URI.create(value);
        }

        catch (IllegalArgumentException e)
        {
            throw new XmlPullParserException("Error while parsing URI string: " + value);
        }
    }
}
